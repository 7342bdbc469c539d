package aura.obfuscated

/** The recently launched games per owner, kept by the first commit's [IdHistoryStore]. */
typealias HistoryCache = IdHistoryStore
