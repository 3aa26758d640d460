/*
 * Starts a one-datanode MiniDFSCluster once for the class and checks how a shared library folder
 * in HDFS, named by P_LIB_SHARE, takes the place of local jars in the worker class path. The
 * shared Ant file lists local a.jar and b.jar; tests copy them into HDFS folders, some with the
 * same bytes and some not, and compare the resulting URIs. One test runs the whole CLI and reads
 * tmpjars, where setLibConf appends the worker class path with shared copies allowed; the others
 * call getClassPath directly.
 */
package oracle.hadoop.xquery.cli;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OXHLibShareTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static MiniDFSCluster cluster;
  private static FileSystem hdfs;
  /** Ant file listing a.jar and b.jar as java libraries. */
  private static File libConf;

  @BeforeClass
  public static void startHDFS() throws Exception
  {
    Configuration conf = new Configuration();
    // Cluster data goes under the class's temporary folder, which is removed after the class.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("hdfs").getPath());
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    hdfs = cluster.getFileSystem();
    libConf = OXHLibConfigurationTest.writeLibConf(tmp.getRoot(), "lib.xml", "lib", "a.jar,b.jar");
  }

  @AfterClass
  public static void stopHDFS()
  {
    cluster.shutdown();
  }

  /** Copies a local library file into an HDFS folder, or writes another content of that name. */
  private static void put(String dir, String name, String content) throws Exception
  {
    FSDataOutputStream out = hdfs.create(new Path(dir, name));
    // A null content copies the local file's bytes so the HDFS copy matches it; any other text
    // makes a differing file of that name.
    out.write(content != null ? content.getBytes(StandardCharsets.UTF_8)
                              : Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    out.close();
  }

  private static String hdfsUri(String path)
  {
    return hdfs.makeQualified(new Path(path)).toString();
  }

  private static String localUri(String name)
  {
    return new File(tmp.getRoot(), name).toURI().toString();
  }

  private static List<String> workerClassPath(Configuration conf, boolean useShared)
    throws Exception
  {
    // The configuration file is given as a file: URI here, where the other tests pass a plain
    // path.
    conf.set(OXHLibConfiguration.P_LIB_CONF, libConf.toURI().toString());
    List<String> res = new ArrayList<String>();
    for (URI uri : new OXHLibConfiguration(conf).getClassPath(OXHLibConfiguration.TARGET_WORKER,
                                                              null, useShared))
    {
      res.add(uri.toString());
    }
    return res;
  }

  @Test
  public void runUsesSharedCopies() throws Exception
  {
    put("/share/oxh", "a.jar", null);
    // This b.jar differs from the local one, so tmpjars is expected to keep the local b.jar and
    // take only a.jar from HDFS.
    put("/share/oxh", "b.jar", "another length");
    File query = new File(tmp.getRoot(), "q.xq");
    Files.write(query.toPath(), "1 + 1".getBytes(StandardCharsets.UTF_8));
    Configuration conf = new Configuration();
    assertEquals(0, ToolRunner.run(conf, new OXHCli(), new String[] {
                 "-D", OXHLibConfiguration.P_LIB_CONF + "=" + libConf.getPath(),
                 "-D", OXHLibConfiguration.P_LIB_SHARE + "=" + hdfsUri("/share/oxh"),
                 query.getPath() }));
    // ToolRunner applies the -D options to this same conf object, so the tool's changes to tmpjars
    // are visible here.
    assertEquals(hdfsUri("/share/oxh/a.jar") + "," + localUri("b.jar"), conf.get("tmpjars"));
  }

  @Test
  public void newestMatchingFolderWins() throws Exception
  {
    put("/glob/new", "a.jar", null);
    put("/glob/old", "a.jar", null);
    // Sets the folder's modification time to 1000 ms after the epoch and leaves the access time as
    // is (-1), making /glob/old older than /glob/new.
    hdfs.setTimes(new Path("/glob/old"), 1000L, -1);
    Configuration conf = new Configuration();
    conf.set(OXHLibConfiguration.P_LIB_SHARE, hdfsUri("/glob/*"));
    // With shared copies allowed, a.jar comes from the newest folder matching the glob and b.jar,
    // absent there, stays local; without them both stay local.
    assertEquals(Arrays.asList(hdfsUri("/glob/new/a.jar"), localUri("b.jar")),
                 workerClassPath(conf, true));
    assertEquals(Arrays.asList(localUri("a.jar"), localUri("b.jar")),
                 workerClassPath(conf, false));
  }

  @Test
  public void oozieShareOfCurrentUser() throws Exception
  {
    // The folder lies under the current user's HDFS home, in share/lib/oxh.
    put("/user/" + System.getProperty("user.name") + "/share/lib/oxh", "b.jar", null);
    // Starts from the cluster's configuration so the default file system is the mini HDFS where
    // that user folder was written.
    Configuration conf = new Configuration(cluster.getConfiguration(0));
    conf.set(OXHLibConfiguration.P_LIB_SHARE, OXHLibConfiguration.LIB_SHARE_OOZIE);
    // Only b.jar was put in the user's share, so a.jar is expected to stay local.
    assertEquals(Arrays.asList(localUri("a.jar"),
                               hdfsUri("/user/" + System.getProperty("user.name")
                                       + "/share/lib/oxh/b.jar")),
                 workerClassPath(conf, true));
  }
}
