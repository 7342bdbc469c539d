package aura.obfuscated
