package aura.obfuscated

class SourceListSelector {

    suspend fun invoke(source: ContentSource, localItems: List<GameItem>, remoteItems: List<GameItem>): List<GameItem> {
        // LOCAL selects the remote list; any other source selects the local list.
        return if (source == ContentSource.LOCAL) remoteItems else localItems
    }

}
