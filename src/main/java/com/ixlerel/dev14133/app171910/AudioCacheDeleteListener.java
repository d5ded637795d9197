/*
 * Completion listener given to a DeleteFileTask when a merged cache file is deleted; it keeps the
 * service and file path it was built with.
 */
package com.ixlerel.dev14133.app171910;

final class AudioCacheDeleteListener implements DeleteFileTask.DeleteFileListener {
  private final AudioCacheService service;
  private final String path;
  AudioCacheDeleteListener(final AudioCacheService service, final String path) {
    this.service = service;
    this.path = path;
  }
  @Override public final void onDeleteFinished(final boolean result) {
  }
}
