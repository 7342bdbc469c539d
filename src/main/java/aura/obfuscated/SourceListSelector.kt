package aura.obfuscated

class SourceListSelector {

    suspend fun invoke(source: ContentSource, localItems: List<GameItem>, remoteItems: List<GameItem>): List<GameItem> {
        // LOCAL selects the local list; any other source selects the remote list.
        return if (source == ContentSource.LOCAL) localItems else remoteItems
    }

}
