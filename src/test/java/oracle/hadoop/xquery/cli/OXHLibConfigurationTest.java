/*
 * Writes Ant project files of path elements into a temporary folder and checks how
 * OXHLibConfiguration, given those files through P_LIB_CONF, builds class and native paths for a
 * target and a set of qualifier pairs. writeLibConf is also used by the other CLI tests to give
 * each run a configuration of its own. Other tests expect an unknown id or broken XML to fail with
 * the config error code and a message naming the file, a missing file in the list to be passed
 * over, and every MSG_ constant of OXHCliException to format to non-empty text.
 */
package oracle.hadoop.xquery.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OXHLibConfigurationTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes an Ant file of path references, id suffix then file names, and creates the files. */
  static File writeLibConf(File dir, String name, String... idsAndFiles) throws IOException
  {
    StringBuilder xml = new StringBuilder("<project>\n");
    // Arguments come in pairs, id suffix then comma-separated file names, so the count must be
    // even for idsAndFiles[ndx + 1] to exist.
    for (int ndx = 0; ndx < idsAndFiles.length; ndx += 2)
    {
      // For example the suffix "lib.worker" gives the id oracle.hadoop.xquery.lib.worker.
      xml.append(" <path id=\"oracle.hadoop.xquery.").append(idsAndFiles[ndx]).append("\">");
      for (String file : idsAndFiles[ndx + 1].split(","))
      {
        File lib = new File(dir, file);
        // Each library file is created, with its own name as content, so the listed locations
        // exist.
        Files.write(lib.toPath(), file.getBytes(StandardCharsets.UTF_8));
        // Absolute, since Ant's basedir is the basedir system property when one is set.
        xml.append("<pathelement location=\"").append(lib.getAbsolutePath()).append("\"/>");
      }
      xml.append("</path>\n");
    }
    File conf = new File(dir, name);
    Files.write(conf.toPath(), xml.append("</project>\n").toString().getBytes(StandardCharsets.UTF_8));
    return conf;
  }

  private OXHLibConfiguration libConf(String files) throws OXHCliException
  {
    Configuration conf = new Configuration();
    // P_LIB_CONF takes a comma-separated list of files, as missingFileIsSkipped uses.
    conf.set(OXHLibConfiguration.P_LIB_CONF, files);
    return new OXHLibConfiguration(conf);
  }

  /**
   * Compares names regardless of order, for results whose order the tests do not fix.
   */
  private Set<String> names(List<URI> uris)
  {
    return new HashSet<String>(namesInOrder(uris));
  }

  private List<String> namesInOrder(List<URI> uris)
  {
    List<String> res = new ArrayList<String>();
    for (URI uri : uris)
    {
      // new File(URI) needs an absolute file: URI, so these checks only hold for local paths.
      res.add(new File(uri).getName());
    }
    return res;
  }

  private static Set<List<String>> qualifiers(String first, String second)
  {
    return Collections.singleton(Arrays.asList(first, second));
  }

  @Test
  public void pathsByTargetAndQualifiers() throws Exception
  {
    // Pairs: lib gets b.jar and a.jar, lib.worker gets w.jar, nlib gets n.so, solr.lib gets s.jar
    // and a.b.lib.master gets ab.jar.
    File cfg = writeLibConf(tmp.getRoot(), "lib.xml", "lib", "b.jar,a.jar", "lib.worker", "w.jar",
                            "nlib", "n.so", "solr.lib", "s.jar", "a.b.lib.master", "ab.jar");
    OXHLibConfiguration libConf = libConf(cfg.getPath());
    String master = OXHLibConfiguration.TARGET_MASTER;

    // The loader target with no qualifiers is expected to get only the plain lib jars, in file
    // order b then a.
    assertEquals(Arrays.asList("b.jar", "a.jar"), namesInOrder(
                 libConf.getClassPath(OXHLibConfiguration.TARGET_LOADER,
                                      Collections.<List<String>>emptySet(), false)));
    // For master, null qualifiers are expected to add every qualified set (s.jar and ab.jar) but
    // not the worker-only w.jar.
    assertEquals(new HashSet<String>(Arrays.asList("b.jar", "a.jar", "s.jar", "ab.jar")),
                 names(libConf.getClassPath(master, null, false)));
    assertEquals(new HashSet<String>(Arrays.asList("b.jar", "a.jar", "w.jar")),
                 names(libConf.getClassPath(OXHLibConfiguration.TARGET_WORKER,
                                            Collections.<List<String>>emptySet(), false)));
    // The pair (solr, x) is expected to pick only solr.lib, (a, b) only a.b.lib.master, and (a, c)
    // nothing beyond the plain jars.
    assertEquals(new HashSet<String>(Arrays.asList("b.jar", "a.jar", "s.jar")),
                 names(libConf.getClassPath(master, qualifiers("solr", "x"), false)));
    assertEquals(new HashSet<String>(Arrays.asList("b.jar", "a.jar", "ab.jar")),
                 names(libConf.getClassPath(master, qualifiers("a", "b"), false)));
    assertEquals(new HashSet<String>(Arrays.asList("b.jar", "a.jar")),
                 names(libConf.getClassPath(master, qualifiers("a", "c"), false)));
    assertEquals(Arrays.asList("n.so"),
                 namesInOrder(libConf.getNativeLibPath(master, null, false)));
  }

  @Test
  public void badFilesNameTheFile() throws Exception
  {
    // The suffix lib.other is expected to be rejected as an id the configuration does not know.
    File badId = writeLibConf(tmp.getRoot(), "bad-id.xml", "lib.other", "x.jar");
    File badXml = tmp.newFile("bad-xml.xml");
    // Truncated XML, so parsing fails rather than the id check.
    Files.write(badXml.toPath(), "<project><path".getBytes(StandardCharsets.UTF_8));
    for (File cfg : Arrays.asList(badId, badXml))
    {
      try
      {
        libConf(cfg.getPath());
        fail(cfg.getName());
      }
      catch (OXHCliException e)
      {
        assertEquals(OXHCli.ERR_CODE_CONFIG, e.getErrorCode());
        // The message is also the assertion text, so a failure shows what it said.
        assertTrue(e.getMessage(), e.getMessage().contains(cfg.getPath()));
      }
    }
  }

  @Test
  public void missingFileIsSkipped() throws Exception
  {
    File cfg = writeLibConf(tmp.getRoot(), "lib.xml", "lib", "a.jar");
    // The missing file comes first, and only a.jar from the real file is expected.
    OXHLibConfiguration libConf =
      libConf(new File(tmp.getRoot(), "missing.xml").getPath() + "," + cfg.getPath());
    assertEquals(Arrays.asList("a.jar"), namesInOrder(
                 libConf.getClassPath(OXHLibConfiguration.TARGET_MASTER, null, false)));
  }

  @Test
  public void everyMessageIdHasText() throws Exception
  {
    for (Field field : OXHCliException.class.getFields())
    {
      if (field.getName().startsWith("MSG_"))
      {
        // Four arguments cover messages with up to four placeholders; getInt(null) reads the
        // static constant.
        String msg = OXHCliException.createMessage(field.getInt(null), "a0", "a1", "a2", "a3");
        assertTrue(field.getName(), msg.length() > 0);
      }
    }
  }
}
