/*
 * Runs the OXHCli tool through ToolRunner on files in a temporary folder, each run getting its own
 * library configuration through a -D option placed ahead of the caller's arguments. One test
 * redirects System.out to capture the query result and checks that a log4j level passed as -D
 * reaches the logger; the other checks the error code for a missing argument and for a query that
 * does not compile. The logger level is reset after each test so one run's level does not carry
 * into the next.
 */
package oracle.hadoop.xquery.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OXHCliTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void resetLogger()
  {
    // A null level makes the logger inherit its parent's level again.
    Logger.getLogger(OXHCli.ORACLE_HADOOP_XQUERY).setLevel(null);
  }

  private File write(String name, String text) throws Exception
  {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Runs the program on a library configuration of its own, so the system file is not read. */
  private int run(String... args) throws Exception
  {
    // With no ids, the written project holds no path elements.
    File libConf = OXHLibConfigurationTest.writeLibConf(tmp.getRoot(), "lib.xml");
    // Two extra slots put the -D pair first, e.g. {"q.xq"} becomes {"-D", P_LIB_CONF +
    // "=.../lib.xml", "q.xq"}, so ToolRunner reads it as a generic option before the query path.
    String[] all = new String[args.length + 2];
    all[0] = "-D";
    all[1] = OXHLibConfiguration.P_LIB_CONF + "=" + libConf.getPath();
    System.arraycopy(args, 0, all, 2, args.length);
    return ToolRunner.run(new OXHCli(), all);
  }

  @Test
  public void runsQuery() throws Exception
  {
    write("items.xml", "<items><item>b</item><item>a</item><item>c</item></items>");
    // The relative doc('items.xml') resolves beside q.xq, since the query's base URI is the query
    // file; ordering b, a, c gives "a,b,c".
    File query = write("q.xq", "string-join(for $i in doc('items.xml')//item order by $i return $i, ',')");
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush with UTF-8 so the captured bytes decode back with the same charset below.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      assertEquals(0, run("-D", "log4j.logger.oracle.hadoop.xquery=DEBUG", query.getPath()));
    }
    finally
    {
      // Restored in finally so a failing run does not leave stdout redirected for later tests.
      System.setOut(stdout);
    }
    // trim drops the newline printed after the result.
    assertEquals("a,b,c", out.toString("UTF-8").trim());
    assertEquals(Level.DEBUG, Logger.getLogger(OXHCli.ORACLE_HADOOP_XQUERY).getLevel());
  }

  @Test
  public void errorCodes() throws Exception
  {
    File badQuery = write("bad.xq", "for $x in (1, 2 return $x");
    // No argument fails the one-argument check with ERR_CODE_CONFIG; the unclosed parenthesis
    // makes Saxon's compile throw, which maps to ERR_CODE_RUN.
    String[][] argsList = { {}, { badQuery.getPath() } };
    int[] codes = { OXHCli.ERR_CODE_CONFIG, OXHCli.ERR_CODE_RUN };
    for (int ndx = 0; ndx < codes.length; ndx++)
    {
      try
      {
        run(argsList[ndx]);
        // fail() throws AssertionError, not OXHCliException, so it escapes the catch below.
        fail();
      }
      catch (OXHCliException e)
      {
        assertEquals(codes[ndx], e.getErrorCode());
      }
    }
  }
}
