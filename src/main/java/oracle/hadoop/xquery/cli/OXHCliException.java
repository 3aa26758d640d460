/*
 * Exception that carries an integer exit code alongside its message, and builds messages from the
 * package's Messages resource bundle. OXHCli.main passes getErrorCode to System.exit, and callers
 * pick the codes from OXHCli.ERR_CODE_*.
 */
package oracle.hadoop.xquery.cli;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Command line exception.
 */
public class OXHCliException extends Exception
{

  /**
   * Loaded once at class initialization.
   */
  private static final ResourceBundle MESSAGES =
          ResourceBundle.getBundle(
                                   OXHCliException.class.getPackage().getName() +".Messages");

  /**
   * Message ids are bundle keys in string form, so MSG_HDFS_ERROR (14) reads key "14".
   */
  public static final int MSG_ERR = 1;
  public static final int MSG_BAD_FILE = 2;
  public static final int MSG_BAD_PATH = 3;
  public static final int MSG_NO_SYS_CONFIG = 4;
  public static final int MSG_NON_LOCAL_FILE = 5;
  public static final int MSG_NO_FILE = 6;
  public static final int MSG_SYSTEM_LIB_CONFIG_FILE = 8;
  public static final int MSG_DEBUG_QUERY_PLAN = 9;
  public static final int MSG_BAD_COMMAND = 10;
  public static final int MSG_PRODUCT_BANNER = 11;
  public static final int MSG_BEGIN_EXEC = 12;
  public static final int MSG_END_EXEC = 13;
  public static final int MSG_HDFS_ERROR = 14;
  public static final int MSG_LIB_SHARE_MISSING_FILES = 15;
  public static final int MSG_LIB_PATH = 16;

  /**
   * Process exit status, for example ERR_CODE_CONFIG gives exit 1.
   */
  private int m_errorCode;

  public OXHCliException(int code, String msg)
  {
    super(msg);
    m_errorCode = code;
  }

  public OXHCliException(int code, String msg, Throwable cause)
  {
    super(msg, cause);
    m_errorCode = code;
  }

  public OXHCliException(int code, Throwable cause)
  {
    super(cause);
    m_errorCode = code;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }

  /**
   * Args fill the pattern's MessageFormat placeholders, and an id absent from the bundle makes
   * getString throw MissingResourceException.
   */
  public static String createMessage(int messageID, Object... args)
  {
    return MessageFormat.format(MESSAGES.getString(String.valueOf(messageID)),
                                args);
  }
}
