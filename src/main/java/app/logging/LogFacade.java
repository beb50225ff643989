package app.logging;

import java.util.ArrayList;
import java.util.List;

public final class LogFacade {

  /**
   * A shared zero-length array. With no sinks, the forwarding loops run zero times and never read
   * a null.
   */
  private static final LogSink[] emptySinks = new LogSink[0];
  private static final List<LogSink> sinks =
          new ArrayList<LogSink>();

  // Sinks that every call is forwarded to.
  static volatile LogSink[] activeSinks = emptySinks;

  /**
   * Every static call goes through this one sink. It reads activeSinks again on each call.
   */
  private static final LogSink ROOT = new ForwardingLogSink();



  public static void info(String message, Object... args) {
    ROOT.info(message, args);
  }

  public static void info(Throwable t, String message, Object... args) {
    ROOT.info(t, message, args);
  }

  public static void debug(String message, Object... args) {
    ROOT.debug(message, args);
  }

  public static void debug(Throwable t, String message, Object... args) {
    ROOT.debug(t, message, args);
  }

  public static void warn(String message, Object... args) {
    ROOT.warn(message, args);
  }


  /**
   * Base class of the sinks that log calls are forwarded to.
   */
  public static abstract class LogSink {

    final ThreadLocal<String> localTag = new ThreadLocal<String>();

    public abstract void info(String message, Object... args);

    public abstract void info(Throwable t, String message, Object... args);

    public abstract void debug(String message, Object... args);

    public abstract void debug(Throwable t, String message, Object... args);

    public abstract void warn(String message, Object... args);
  }

}
