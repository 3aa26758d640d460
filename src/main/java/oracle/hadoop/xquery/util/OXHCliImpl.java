package oracle.hadoop.xquery.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryExecutable;

import oracle.hadoop.xquery.cli.OXHCli;
import oracle.hadoop.xquery.cli.OXHCliException;
import oracle.hadoop.xquery.cli.OXHLibConfiguration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Implementation of the CLI class, loaded by the {@link OXHCli} facade in the library class loader.
 * It evaluates the XQuery query with Saxon.
 */
public class OXHCliImpl extends OXHCli
{
  /** Job jars property, as set by the -libjars generic option. */
  private static final String P_TMPJARS = "tmpjars";
  /** Job files property, as set by the -files generic option. */
  private static final String P_TMPFILES = "tmpfiles";

  @Override
  public int run(String[] args) throws OXHCliException
  {
    if (args.length != 1)
    {
      throw new OXHCliException(ERR_CODE_CONFIG,
                    OXHCliException.createMessage(OXHCliException.MSG_BAD_COMMAND));
    }
    Path queryPath = new Path(args[0]);
    if (LOG.isInfoEnabled())
    {
      LOG.info(OXHCliException.createMessage(OXHCliException.MSG_PRODUCT_BANNER));
      LOG.info(OXHCliException.createMessage(OXHCliException.MSG_BEGIN_EXEC, queryPath));
    }
    try
    {
      FileSystem fs = queryPath.getFileSystem(getConf());
      Processor processor = new Processor(false);
      XQueryCompiler compiler = processor.newXQueryCompiler();
      // Relative URIs in the query, such as doc("items.xml"), resolve beside the query file.
      compiler.setBaseURI(fs.makeQualified(queryPath).toUri());
      XQueryExecutable query;
      InputStream in = fs.open(queryPath);
      try
      {
        query = compiler.compile(in);
      }
      finally
      {
        in.close();
      }
      if (LOG.isDebugEnabled())
      {
        StringWriter plan = new StringWriter();
        query.explain(processor.newSerializer(plan));
        LOG.debug(OXHCliException.createMessage(OXHCliException.MSG_DEBUG_QUERY_PLAN, plan));
      }
      Serializer out = processor.newSerializer(System.out);
      out.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
      query.load().run(out);
      System.out.println();
      System.out.flush();
    }
    catch (SaxonApiException e)
    {
      throw new OXHCliException(ERR_CODE_RUN,
                    OXHCliException.createMessage(OXHCliException.MSG_ERR, e.getMessage()), e);
    }
    catch (IOException e)
    {
      throw new OXHCliException(ERR_CODE_RUN,
                    OXHCliException.createMessage(OXHCliException.MSG_HDFS_ERROR, e), e);
    }
    if (LOG.isInfoEnabled())
    {
      LOG.info(OXHCliException.createMessage(OXHCliException.MSG_END_EXEC, queryPath));
    }
    return 0;
  }

  /**
   * Puts the worker class path into the job jars and the worker native path into the job files,
   * after what the generic options already put there.
   */
  @Override
  protected void setLibConf(OXHLibConfiguration libConf)
  {
    try
    {
      addPaths(P_TMPJARS, libConf.getClassPath(OXHLibConfiguration.TARGET_WORKER, null, true));
      addPaths(P_TMPFILES,
               libConf.getNativeLibPath(OXHLibConfiguration.TARGET_WORKER, null, true));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private void addPaths(String name, List<URI> paths)
  {
    Configuration conf = getConf();
    StringBuilder value = new StringBuilder(conf.get(name, ""));
    for (URI uri : paths)
    {
      if (value.length() > 0) { value.append(','); }
      value.append(uri);
    }
    if (value.length() > 0) { conf.set(name, value.toString()); }
  }
}
