/*
 * Runnable that ConsumeTask posts to its handler to tell the multi-purchase listener, with no
 * arguments, that a batch consume ended.
 */
package system.billing.util;

import java.util.List;

final class ConsumeMultiFinishedNotifier
  implements Runnable
{
  final ConsumeTask task;
  final List results;

  ConsumeMultiFinishedNotifier(ConsumeTask paramConsumeTask, List paramList)
  {
    this.task = paramConsumeTask;
    this.results = paramList;
  }

  @Override
  public final void run()
  {
    this.task.multiListener.onConsumeMultiFinished();
  }
}
