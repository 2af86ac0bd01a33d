package com.drabenix.tlapi.handler;

/** A null <code>StreamListener</code> that performs no action. */
final class NullStreamListener implements StreamListener {

  /** Do nothing. */
  private NullStreamListener() {}

  /**
   * Does nothing, like every other callback.
   */
  public void onNext() { }

  /** Do nothing. */
  public final void onStreamBegin() { }

  /** Do nothing. */
  public final void onStreamAdvanced(byte[] stream,
                                     int start,
                                     int end) { }

  /** Do nothing. */
  public final void onNodeOnStreamEdge(
      final long instanceID,
      final int charStart,
      final int charEnd) { }

  /** Do nothing. */
  public final void onStoreNode(final long instanceID,
                                final int markStart,
                                final int markEnd,
                                final int start,
                                final int end) { }

  /** Do nothing. */
  public final void onStreamEnd() { }

  /** Get the singleton <code>NullStreamListener</code>. */
  public static final NullStreamListener getInstance() {
    // Shared instance that can stand in wherever a StreamListener is required and ignores every
    // event.
    return INSTANCE;
  }

  /** The singleton instance. */
  private static final NullStreamListener INSTANCE = new NullStreamListener();
}
