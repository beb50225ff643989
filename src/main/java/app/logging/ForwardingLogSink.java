package app.logging;

/**
 * Sends each call to every sink in LogFacade.ACitiveTrees, in array order. Each loop reads the
 * volatile field once, so swapping in a new array affects only calls that start later.
 */
final class ForwardingLogSink extends LogFacade.LogSink {

  @Override
  public void info(String message, Object... args) {
    for (LogFacade.LogSink t : LogFacade.ACitiveTrees) {
      t.info(message, args);
    }
  }

  @Override
  public void info(Throwable t, String message, Object... args) {
    for (LogFacade.LogSink tree : LogFacade.ACitiveTrees) {
      tree.info(t, message, args);
    }
  }

  @Override
  public void debug(String message, Object... args) {
    for (LogFacade.LogSink t : LogFacade.ACitiveTrees) {
      t.debug(message, args);
    }
  }

  @Override
  public void debug(Throwable t, String message, Object... args) {
    for (LogFacade.LogSink tree : LogFacade.ACitiveTrees) {
      tree.debug(t, message, args);
    }
  }

  @Override
  public void warn(String message, Object... args) {
    for (LogFacade.LogSink t : LogFacade.ACitiveTrees) {
      t.warn(message, args);
    }
  }

}
