package app.logging;

/**
 * Sends each call to every sink in LogFacade.activeSinks, in array order. Each loop reads the
 * volatile field once, so swapping in a new array affects only calls that start later.
 */
final class ForwardingLogSink extends LogFacade.LogSink {

  @Override
  public void info(String message, Object... args) {
    for (LogFacade.LogSink sink : LogFacade.activeSinks) {
      sink.info(message, args);
    }
  }

  @Override
  public void info(Throwable t, String message, Object... args) {
    for (LogFacade.LogSink sink : LogFacade.activeSinks) {
      sink.info(t, message, args);
    }
  }

  @Override
  public void debug(String message, Object... args) {
    for (LogFacade.LogSink sink : LogFacade.activeSinks) {
      sink.debug(message, args);
    }
  }

  @Override
  public void debug(Throwable t, String message, Object... args) {
    for (LogFacade.LogSink sink : LogFacade.activeSinks) {
      sink.debug(t, message, args);
    }
  }

  @Override
  public void warn(String message, Object... args) {
    for (LogFacade.LogSink sink : LogFacade.activeSinks) {
      sink.warn(message, args);
    }
  }

}
