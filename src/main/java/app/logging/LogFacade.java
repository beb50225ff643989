package app.logging;

import java.util.ArrayList;
import java.util.List;

public final class LogFacade {

  /**
   * A shared zero-length array. With no sinks, the forwarding loops run zero times and never read
   * a null.
   */
  private static final LogSink[] emptyTrees = new LogSink[0];
  private static final List<LogSink> trees =
          new ArrayList<LogSink>();

  // Sinks that every call is forwarded to.
  static volatile LogSink[] ACitiveTrees = emptyTrees;

  /**
   * Every static call goes through this one sink. It reads ACitiveTrees again on each call.
   */
  private static final LogSink TROOT = new ForwardingLogSink();



  public static void info(String message, Object... args) {
    TROOT.info(message, args);
  }

  public static void info(Throwable t, String message, Object... args) {
    TROOT.info(t, message, args);
  }

  public static void debug(String message, Object... args) {
    TROOT.debug(message, args);
  }

  public static void debug(Throwable t, String message, Object... args) {
    TROOT.debug(t, message, args);
  }

  public static void warn(String message, Object... args) {
    TROOT.warn(message, args);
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
