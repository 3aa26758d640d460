package oracle.hadoop.xquery.cli;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.PropertyConfigurator;

/**
 * Command-line interface entry point.
 * This class is a facade delegating to another class, loaded in a custom classloader.
 * The classloader resolves the libraries using the library configuration
 * (see oxh-lib.xml).
 */
public class OXHCli extends Configured implements Tool
{
  public static final String P_ORACLE = "oracle.";
  public static final String P_ORACLE_HADOOP_XQUERY =
    P_ORACLE + "hadoop.xquery.";
  /**
   * Same prefix without the trailing dot, "oracle.hadoop.xquery"; it names both the package logger
   * and the Log4J property.
   */
  public static final String ORACLE_HADOOP_XQUERY =
        P_ORACLE_HADOOP_XQUERY.substring(0, P_ORACLE_HADOOP_XQUERY.length() - 1);
  /**
   * Package logger prefix name for Log4J.
   * It is read from the configuration
   * e.g. log4j.logger.<prefix without ending dot>=DEBUG
   */
  private static final String LOG4J_ORACLE_HADOOP_XQUERY = "log4j.logger."+
             ORACLE_HADOOP_XQUERY;

  /** Used to log the final delegate class messages. */
  public static final Log LOG = LogFactory.getLog(ORACLE_HADOOP_XQUERY);

  /** Implementation of the CLI class. */
  public static final String CLI_DELEGATE =
                               "oracle.hadoop.xquery.util.OXHCliImpl";

  /** Configuration error. */
  public static final int ERR_CODE_CONFIG = 1;
  /** Runtime error. */
  public static final int ERR_CODE_RUN = 2;
  /** Skipped errors. */
  public static final int ERR_CODE_SKIPPED_ERRORS = 3;
  /** Internal error. */
  public static final int ERR_CODE_INTERNAL = 100;

  /**
   * Executes an XQuery query based on the specified input parameter.
   *
   * @param args string arguments
   * @return 0 if success
   * @throws OXHCliException
   */
  @Override
  public int run(String[] args) throws OXHCliException
  {
    Configuration conf = getConf();
    configureLog4J(conf);
    OXHLibConfiguration libConf = new OXHLibConfiguration(conf);

    List<URI> classPath;
    try
    {
      // Master target with null qualifiers, so qualified entries are not filtered out, and local
      // files only.
      classPath = libConf.getClassPath(OXHLibConfiguration.TARGET_MASTER,
                                       null, false);
    }
    catch (IOException e)
    {
      throw new OXHCliException(ERR_CODE_CONFIG,
                    OXHCliException.createMessage(
                          OXHCliException.MSG_HDFS_ERROR, e.toString()), e);
    }
    Thread thread = Thread.currentThread();
    ClassLoader tccl = thread.getContextClassLoader();
    /* set the class loaders to include oxh library */
    ClassLoader classLoaderCli = conf.getClassLoader();
    // The parent is the configuration's loader, so classes already visible stay visible and the
    // library jars are added on top of them.
    URLClassLoader classLoader = new URLClassLoader(toURLs(classPath), classLoaderCli);
    // Setting the loader on both the configuration and the thread lets lookups by class name, by
    // Hadoop or by the libraries, find the library classes.
    conf.setClassLoader(classLoader);
    thread.setContextClassLoader(classLoader);
    try
    {
      return createDelegate(conf, libConf, classLoader).run(args);
    }
    finally
    {
      // Restores the caller's context loader even when the delegate throws.
      thread.setContextClassLoader(tccl);
    }
  }

  private URL[] toURLs(List<URI> classPath)
  {
    // A null classpath yields a loader that only delegates to its parent.
    if (classPath == null) { return new URL[0]; }
    int size = classPath.size();
    URL[] res = new URL[size];
    for (int ndx = 0; ndx < size; ndx++)
    {
      URI uri = classPath.get(ndx);
      try
      {
        res[ndx] = uri.toURL();
      }
      catch (MalformedURLException e)
      {
        throw new IllegalStateException(uri + " -> " + e, e);
      }
    }
    return res;
  }

  private OXHCli createDelegate(Configuration conf, OXHLibConfiguration libConf,
                      ClassLoader classLoader)
  {
    try
    {
      Class<?> cli = Class.forName(CLI_DELEGATE, true, classLoader);
      // The delegate must be a subclass of this class that overrides setLibConf, because the base
      // version throws.
      OXHCli oxhCli = (OXHCli)cli.newInstance();
      oxhCli.setConf(conf);
      oxhCli.setLibConf(libConf);
      return oxhCli;
    }
    catch (InstantiationException e)
    {
      throw new IllegalStateException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new IllegalStateException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Sets class path configuration using the library configuration.
   * This method can be called only on the delegate instance after its conf is set.
   * @param libConf library configuration
   */
  protected void setLibConf(OXHLibConfiguration libConf)
  {
    // Only the delegate loaded by run implements this; the facade itself never holds a library
    // configuration.
    throw new UnsupportedOperationException();
  }

  private static void configureLog4J(final Configuration conf)
  {
    // Only this single logger-level property is passed to Log4J, trimmed; when it is absent Log4J
    // is left as it was.
    String value = conf.get(LOG4J_ORACLE_HADOOP_XQUERY);
    if (value != null) // Need to configure Log4J.
    {
      Properties props = new Properties();
      props.setProperty(LOG4J_ORACLE_HADOOP_XQUERY, value.trim());
      PropertyConfigurator.configure(props);
    }
  }

  /**
   * Command-line entry point.
   *
   * @param args input arguments
   */
  public static void main(String[] args)
  {
    int res;
    try
    {
      res = ToolRunner.run(new OXHCli(), args);
    }
    catch (OXHCliException e)
    {
      // Exit status is 0 when run succeeds, the exception's code for OXHCliException, and 100 for
      // anything else. The cause, when present, is logged instead of the wrapper.
      res = e.getErrorCode();
      if (LOG.isFatalEnabled())
        LOG.fatal(e.getMessage(), e.getCause() != null ? e.getCause() : e);
    }
    catch (Exception e)
    {
      res = ERR_CODE_INTERNAL;
      if (LOG.isFatalEnabled())
        LOG.fatal(e.toString(), e);
    }
    System.exit(res);
  }
}
