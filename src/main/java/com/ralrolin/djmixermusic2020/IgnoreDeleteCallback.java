package com.ralrolin.djmixermusic2020;

/**
 * Holds the service and path of a merged cache file being deleted.
 */
final class IgnoreDeleteCallback implements FileDeleteTask.DeleteCallback
{
    final AudioCacheService service;

    final String path;

    IgnoreDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    // The result of deleting a merged cache file is ignored
    @Override
    public final void onDeleted(boolean success)
    {
    }
}
