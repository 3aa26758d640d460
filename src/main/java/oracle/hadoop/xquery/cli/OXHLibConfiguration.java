package oracle.hadoop.xquery.cli;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.ResourceCollection;

/**
 * Parses the class path configuration file.
 */
public final class OXHLibConfiguration
{

  /** Classpath for master-side applications. */
  public static final String TARGET_MASTER = "master";

  /** Classpath for worker-side applications. */
  public static final String TARGET_WORKER = "worker";

  /** Classpath for loader applications. */
  public static final String TARGET_LOADER = "loader";

  /** All target classpath qualifiers. */
  public static final List<String> TARGET_ALL =
    Arrays.asList(TARGET_MASTER, TARGET_WORKER, TARGET_LOADER);

  /** Java libraries category */
  private static final String LIB = "lib";
  /** Native libraries category */
  private static final String NLIB = "nlib";
  /** Categories list */
  private static final List<String> LIB_TOKENS = Arrays.asList(LIB, NLIB);
  /**
   * Positions in LIB_TOKENS, 0 for lib and 1 for nlib; they index m_libLocal.
   */
  private static final int LIB_IDX = LIB_TOKENS.indexOf(LIB);
  private static final int NLIB_IDX = LIB_TOKENS.indexOf(NLIB);

  /** System wide configuration file, if configured. */
  public static final String LIB_SYSTEM_CONFIG_FILE_NAME = "oxh-lib.xml";

  /** Property prefix for Library configuration. */
  private static final String P_LIB = OXHCli.P_ORACLE_HADOOP_XQUERY + "lib.";

  /** Configurations property. */
  public static final String P_LIB_CONF = P_LIB + "conf";

  /** Shared HDFS path property */
  public static final String P_LIB_SHARE = P_LIB + "share";

  /** Oozie Sharelib standard value */
  public static final String LIB_SHARE_OOZIE = "oxh:oozie";

  /** Hadoop configuration */
  private final Configuration m_hadoopConfig;

  /** Local file system */
  private final LocalFileSystem m_fsLocal;

  /** Local library files */
  private final List<LinkedHashMap<List<String>, LinkedHashSet<File>>> m_libLocal;

  /** Shared library path */
  private Path m_libSharedPath;

  /** Maps local to shared library path */
  private Map<File, Path> m_libShared;

  /**
   * Creates a library configuration from the configuration file(s).
   *
   * @param hadoopConfig configuration
   * @throws OXHCliException
   */
  OXHLibConfiguration(Configuration hadoopConfig) throws OXHCliException
  {
    m_hadoopConfig = hadoopConfig;

    List<LinkedHashMap<List<String>, LinkedHashSet<File>>> local =
      new ArrayList<LinkedHashMap<List<String>, LinkedHashSet<File>>>(
                                                                      LIB_TOKENS.size());
    // One empty map per category, reached through LIB_IDX or NLIB_IDX. Each map goes from a
    // [target, qualifier, qualifier] key, where any element may be null, to files in the order the
    // configurations added them.
    for (int ndx = LIB_TOKENS.size(); ndx-- > 0;)
    {
      local.add(new LinkedHashMap<List<String>, LinkedHashSet<File>>());
    }
    m_libLocal = local;

    try
    {
      m_fsLocal = FileSystem.getLocal(hadoopConfig);
    }
    catch (IOException e)
    {
      throw new OXHCliException(
                     OXHCli.ERR_CODE_CONFIG,
                     OXHCliException.createMessage(OXHCliException.MSG_HDFS_ERROR, e), e);
    }

    // Files are processed in order and their entries accumulate; a file already listed under the
    // same key is not added twice.
    for (File cfgFile : findLibConfigFiles())
    {
      processLibConfig(cfgFile);
    }
  }

  /**
   * Finds the library configuration files, which may be specified
   * on command-line or/and as a system-wide configuration file.
   *
   * @return Configuration files
   * @throws OXHCliException
   */
  private List<File> findLibConfigFiles() throws OXHCliException
  {
    List<File> cfgFiles = new ArrayList<File>();

    findUserConfigFiles(cfgFiles);

    // The system file is read only when no user file was accepted, including when every listed one
    // was skipped as non-local or missing.
    if (cfgFiles.isEmpty())
    {
      File cfgFile = findSystemConfigFile();

      if (cfgFile != null)
      {
        cfgFiles.add(cfgFile);

        if (OXHCli.LOG.isDebugEnabled())
        {
          OXHCli.LOG.debug(OXHCliException.createMessage(
                           OXHCliException.MSG_SYSTEM_LIB_CONFIG_FILE, cfgFile));
        }
      }
      else if (OXHCli.LOG.isWarnEnabled())
      {
        OXHCli.LOG.warn(OXHCliException.createMessage(
                        OXHCliException.MSG_NO_SYS_CONFIG));
      }
    }

    return cfgFiles;
  }

  /**
   * Gets the configuration files from the
   * {@value oracle.hadoop.xquery.cli.OXHLibConfiguration#P_LIB_CONF} property.
   *
   * @param configFiles found configuration files
   * @throws OXHCliException
   */
  private void findUserConfigFiles(List<File> configFiles) throws OXHCliException
  {
    String[] userConfigFiles = m_hadoopConfig.getStrings(P_LIB_CONF);
    if (userConfigFiles == null || userConfigFiles.length == 0) { return; }

    for (String userConfigFile : userConfigFiles)
    {
      Path path = new Path(userConfigFile.trim());

      try
      {
        FileSystem fs = path.getFileSystem(m_hadoopConfig);
        // Only files on the local file system are accepted, because they are handed to Ant as
        // java.io.File.
        if (!m_fsLocal.equals(fs))
        {
          if (OXHCli.LOG.isWarnEnabled())
          {
            OXHCli.LOG.warn(OXHCliException.createMessage(
                            OXHCliException.MSG_NON_LOCAL_FILE, userConfigFile));
          }
          continue;
        }

        if (!m_fsLocal.exists(path))
        {
          if (OXHCli.LOG.isWarnEnabled())
          {
            OXHCli.LOG.warn(OXHCliException.createMessage(
                            OXHCliException.MSG_NO_FILE, userConfigFile));
          }
          continue;
        }
      }
      catch (IOException e)
      {
        throw new OXHCliException(OXHCli.ERR_CODE_CONFIG,
                                  OXHCliException.createMessage(OXHCliException.MSG_BAD_FILE, userConfigFile, e), e);
      }

      configFiles.add(m_fsLocal.pathToFile(path));
    }
  }

  /**
   * Gets a system-wide configuration file <i>oxh-lib.xml</i>.
   * It could be found from the classpath as a classloader resource,
   * but also next to the code of the Ant or OXH classes.
   *
   * @return the configuration file, or null if not found
   * @throws OXHCliException
   */
  private File findSystemConfigFile() throws OXHCliException
  {
    // first, try to find it as classloader resource
    URL cfgURL = getClass().getClassLoader().getResource(LIB_SYSTEM_CONFIG_FILE_NAME);

    // A resource inside a jar has no file form; File(URI) then throws IllegalArgumentException and
    // the search falls through to the code locations.
    if (cfgURL != null)
    {
      try
      {
        return new File(cfgURL.toURI());
      }
      catch (URISyntaxException e) /* ignore */
      {
      }
      catch (IllegalArgumentException e) /* ignore */
      {
      }
    }

    // second, try the code locations of Ant and OXH
    Class<?>[] findBy = new Class<?>[] {
      Project.class, // ant application
      getClass()                        // oxh application
      };

    // Ant's code directory is tried before this class's, and the first existing file wins.
    for (Class<?> cls : findBy)
    {
      File configFile = findSystemConfigPath(cls);
      if (configFile != null && configFile.exists()) { return configFile; }
    }
    return null;
  }

  private File findSystemConfigPath(Class<?> cls)
  {
    String codeDir = findCodeDir(cls);
    if (codeDir == null) { return null; }

    return new File(codeDir, LIB_SYSTEM_CONFIG_FILE_NAME);
  }

  /**
   * Gets a class location using its code source.
   *
   * @param cls a class
   * @return parent directory of the class code location
   */
  public static String findCodeDir(Class<?> cls)
  {
    CodeSource codeSource = cls.getProtectionDomain().getCodeSource();
    // Classes without a code source, such as bootstrap classes, give null.
    if (codeSource == null) { return null; }

    URL codeUrl = codeSource.getLocation();
    if (codeUrl == null) { return null; }

    URI codeUri;
    try
    {
      codeUri = codeUrl.toURI();
    }
    catch (URISyntaxException e)
    {
      throw new IllegalStateException(e);
    }

    // Parent of the jar or class directory; for example, /opt/oxh/lib/oxh.jar gives /opt/oxh/lib.
    return new File(codeUri).getParent();
  }

  /**
   * Processes the configuration file using Ant.
   *
   * @param cfgFile configuration file
   * @throws OXHCliException
   */
  private void processLibConfig(File cfgFile) throws OXHCliException
  {
    Project antProject = new Project();
    try
    {
      /* OXH listener can be configured via 'oracle.hadoop.xquery' Log4j property */
      if (OXHAntListener.isLogEnabled())
      {
        antProject.addBuildListener(new OXHAntListener());
      }

      // Set before init so the file can refer to its own location through ${ant.file}.
      antProject.setUserProperty("ant.file", cfgFile.getAbsolutePath());

      // load configuration as user properties
      for (Iterator<Map.Entry<String, String>> iter = m_hadoopConfig.iterator(); iter.hasNext();)
      {
        Map.Entry<String, String> entry = iter.next();
        String name = entry.getKey();
        // Only settings prefixed with "oracle." become Ant user properties. The file can read
        // them, but its own property tasks cannot override them.
        if (name.startsWith(OXHCli.P_ORACLE))
        {
          antProject.setUserProperty(name, entry.getValue());
        }
      }

      // initialize Ant
      antProject.init();

      // emulate standard ant parsing, reading a build file
      ProjectHelper helper = ProjectHelper.getProjectHelper();
      antProject.addReference("ant.projectHelper", helper);
      helper.parse(antProject, cfgFile);
      String defaultTarget = antProject.getDefaultTarget();
      // Without a default target, only the top-level tasks run, during parsing.
      if (defaultTarget != null)
      {
        antProject.executeTarget(defaultTarget);
      }
    }
    catch (BuildException e)
    {
      throw new OXHCliException(
                                OXHCli.ERR_CODE_CONFIG,
                                OXHCliException.createMessage(
                                                              OXHCliException.MSG_BAD_FILE, cfgFile, e), e);
    }

    /* postprocess the referenced ResourceCollection objects */
    List<String> pathElems = new ArrayList<String>();
    for (Map.Entry<String, Object> ent : antProject.getReferences().entrySet())
    {
      String key = ent.getKey();
      // Every reference id under "oracle.hadoop.xquery." with a non-empty rest declares a library
      // path. For example, id "oracle.hadoop.xquery.solr.lib.worker" gives path name
      // "solr.lib.worker". An id that does not parse, or whose value is not a resource collection,
      // rejects the whole file.
      if (key.length() > OXHCli.P_ORACLE_HADOOP_XQUERY.length() &&
          key.startsWith(OXHCli.P_ORACLE_HADOOP_XQUERY))
      {
        Object ref = ent.getValue();
        String pathName = key.substring(OXHCli.P_ORACLE_HADOOP_XQUERY.length());
        pathElems.clear();

        /* parse path name */
        int libidx = parsePathName(pathName, pathElems);
        if (libidx < 0 || !(ref instanceof ResourceCollection))
        {
          throw new OXHCliException(OXHCli.ERR_CODE_CONFIG,
                                    OXHCliException.createMessage(OXHCliException.MSG_BAD_FILE, cfgFile,
                                                                  OXHCliException.createMessage(OXHCliException.MSG_BAD_PATH, key)));
        }
        for (Iterator<Resource> iter = ((ResourceCollection)ref).iterator(); iter.hasNext();)
        {
          Resource res = iter.next();
          if (!res.isFilesystemOnly())
          {
            if (OXHCli.LOG.isWarnEnabled())
            {
              OXHCli.LOG.warn(OXHCliException.createMessage(
                              OXHCliException.MSG_NON_LOCAL_FILE, res.toString()));
            }
            continue;
          }

          File file = new File(res.toString());
          // Directories and entries that do not exist are skipped silently.
          if (!file.isFile()) { continue; }

          addPathElement(libidx, pathElems, file);
        }
      }
    }
  }

  /**
   * Validate and append the parsed path name to the list.
   * The original path name is supposed to be of format:
   * <tt>[QUALIFIER.[QUALIFIER.]](lib|nlib)[.TARGET]</tt>
   * The list receives the target and the two qualifiers, in this order.
   * @param pathName path name
   * @param pathElems path elements list
   * @return library category index, or -1 if the path name is invalid
   */
  private int parsePathName(String pathName, List<String> pathElems)
  {
    String name0 = null;
    String name1 = null;
    String name2 = null;
    // Examples: "lib" gives [null, null, null] and 0; "a.b.nlib.worker" gives ["worker", "a", "b"]
    // and 1; "a.b.c.lib", "lib.other" and "lib.master.x" give -1. A qualifier can never be lib or
    // nlib, since that token ends the qualifiers.
    StringTokenizer st = new StringTokenizer(pathName, ".");
    String tok = st.nextToken();
    int libidx = LIB_TOKENS.indexOf(tok);
    if (libidx < 0) // first qualifier
    {
      name0 = tok;
      if (!st.hasMoreTokens()) { return -1; }
      tok = st.nextToken();
      libidx = LIB_TOKENS.indexOf(tok);
      if (libidx < 0) // second qualifier, then must be lib|nlib
      {
        name1 = tok;
        if (!st.hasMoreTokens()) { return -1; }
        tok = st.nextToken();
        libidx = LIB_TOKENS.indexOf(tok);
        if (libidx < 0) { return -1; }
      }
    }

    if (st.hasMoreTokens())
    {
      tok = st.nextToken();
      if (st.hasMoreTokens()) { return -1; }
      name2 = tok;
    }

    if (name2 != null && !TARGET_ALL.contains(name2)) { return -1; }

    // The list is filled only on success, target first, matching the key order read by
    // getLibPathImpl.
    pathElems.add(name2);
    pathElems.add(name0);
    pathElems.add(name1);
    return libidx;
  }

  private void addPathElement(int libidx, List<String> pathElems, File path)
  {
    Map<List<String>, LinkedHashSet<File>> libCfg = m_libLocal.get(libidx);

    LinkedHashSet<File> files = libCfg.get(pathElems);
    if (files == null)
    {
      files = new LinkedHashSet<File>();
      // The key is a copy because the caller clears and reuses pathElems for the next reference.
      libCfg.put(new ArrayList<String>(pathElems), files);
    }

    files.add(path);
  }

  /**
   * Returns all the library files specified in the configurations.
   * @return library files
   */
  public LinkedHashSet<File> getLibLocal()
  {
    // Union of both categories, java libraries first, with duplicates dropped.
    LinkedHashSet<File> res = new LinkedHashSet<File>();
    for (Map<List<String>, LinkedHashSet<File>> libCfg : m_libLocal)
    {
      for (LinkedHashSet<File> files : libCfg.values())
      {
        res.addAll(files);
      }
    }
    return res;
  }

  /**
   * Filters the applicable java library files into a classpath using the library configuration.
   * When shared libraries are used, the local files are replaced with the corresponding
   * shared HDFS paths, if found.
   *
   * @param target required classpath target qualifier
   * @param libQualifiers optional classpath qualifiers
   * @param useShared HDFS shared libs for local files
   * @return a list of required local / HDFS paths
   * @throws IOException
   */
  public List<URI> getClassPath(String target,
                                Set<List<String>> libQualifiers, boolean useShared)
    throws IOException
  {
    return getLibPathImpl(LIB_IDX, target, libQualifiers, useShared);
  }

  /**
   * Filters the applicable native library files into a path using the library configuration.
   *
   * @param target required classpath target qualifier
   * @param libQualifiers optional classpath qualifiers
   * @param useShared HDFS shared libs for local files
   * @return a list of local / HDFS paths
   * @throws IOException
   */
  public List<URI> getNativeLibPath(String target,
                                    Set<List<String>> libQualifiers, boolean useShared)
    throws IOException
  {
    return getLibPathImpl(NLIB_IDX, target, libQualifiers, useShared);
  }

  private List<URI> getLibPathImpl(int libidx, String target,
                                   Set<List<String>> libQualifiers, boolean useShared)
    throws IOException
  {
    // An entry with a null target applies to every target.
    if (target == null) { throw new NullPointerException(); }

    LinkedHashSet<File> files = new LinkedHashSet<File>();
    for (Map.Entry<List<String>, LinkedHashSet<File>> ent : m_libLocal.get(libidx).entrySet())
    {
      List<String> key = ent.getKey();

      String name = key.get(0);
      if (name != null && !name.equals(target))
        continue;

      name = key.get(1);
      // Entries without a first qualifier are always included. A null qualifier set disables this
      // filter, while an empty set excludes every qualified entry. Each element of libQualifiers
      // needs at least two items, the first and second qualifier.
      if (name != null && libQualifiers != null)
      {
        String qualifier2 = key.get(2);
        boolean matched = false;
        for (List<String> qualifiers : libQualifiers)
        {
          if (name.equals(qualifiers.get(0)))
          { // match
            // A null second qualifier matches any second value; for example, key [worker, "a",
            // null] matches the pair ["a", "x"].
            if (qualifier2 == null || qualifier2.equals(qualifiers.get(1)))
            {
              matched = true;
              break; // more specific match
            }
          }
        }
        if (!matched)
          continue;
      }

      files.addAll(ent.getValue());
    }

    // Returns an immutable empty list.
    if (files.isEmpty()) { return Collections.emptyList(); }

    List<URI> classPath = new ArrayList<URI>(files.size());

    Path libShared = useShared ? getLibSharedPath() : null;
    Map<File, Path> libSharedMap = (libShared != null) ? getLibShared() : null;

    List<String> libMissing = null;
    for (File path : files)
    {
      URI uri;
      if (libShared != null)
      {
        // A file with no shared counterpart keeps its local URI and is named in a single warning
        // after the loop.
        Path sharedPath = libSharedMap.get(path);
        if (sharedPath == null)
        {
          if (libMissing == null)
          {
            libMissing = new ArrayList<String>();
          }
          libMissing.add(path.getName());
          uri = path.toURI();
        }
        else
        {
          uri = sharedPath.toUri();
        }
      }
      else
      {
        uri = path.toURI();
      }

      classPath.add(uri);
    }

    if (libShared != null && libMissing != null && OXHCli.LOG.isWarnEnabled())
    {
      OXHCli.LOG.warn(OXHCliException.createMessage(
                      OXHCliException.MSG_LIB_SHARE_MISSING_FILES, libShared,
                      P_LIB_SHARE, libMissing));
    }
    if (OXHCli.LOG.isDebugEnabled())
    {
      OXHCli.LOG.debug(OXHCliException.createMessage(
                       OXHCliException.MSG_LIB_PATH, LIB_TOKENS.get(libidx), target,
                       libQualifiers, classPath));
    }

    return classPath;
  }

  /**
   * Gets the qualified shared HDFS path, expanding the Oozie sharelib value
   * with the current user name.
   *
   * @return shared path
   * @throws IOException
   */
  private Path getLibSharedPath() throws IOException
  {
    Path path = m_libSharedPath;

    // Only a found path is cached; while the property is unset, it is read again on each call.
    if (path == null)
    {
      String pathName = m_hadoopConfig.get(P_LIB_SHARE);

      if (pathName != null)
      {
        if (LIB_SHARE_OOZIE.equals(pathName))
        {
          String userName = System.getProperty("user.name");
          pathName = "/user/{oozie," + userName + "}/share/lib/{oxh,*/oxh*}";
        }
        path = new Path(pathName);

        FileSystem fs = path.getFileSystem(m_hadoopConfig);
        // Qualified against the path's file system, so a path without a scheme gets that file
        // system's scheme and authority.
        path = fs.makeQualified(path);
        m_libSharedPath = path;
      }
    }

    return path;
  }

  /**
   * Maps the local file to corresponding shared HDFS path.
   *
   * @return shared files map
   * @throws IOException
   */
  private Map<File, Path> getLibShared() throws IOException
  {
    Map<File, Path> map = m_libShared;

    if (map == null)
    {
      Path sharedHDFS = getLibSharedPath();

      if (sharedHDFS != null)
      {
        FileSystem fsHDFS = sharedHDFS.getFileSystem(m_hadoopConfig);

        // When the shared path is on the local file system, the map stays empty and every file
        // keeps its local URI. The result, empty or not, is cached.
        if (!m_fsLocal.getUri().equals(fsHDFS.getUri()))
        {
          map = buildLibShared(sharedHDFS, fsHDFS);
        }
      }

      if (map == null)
      {
        map = Collections.emptyMap();
      }

      m_libShared = map;
    }

    return map;
  }

  private Map<File, Path> buildLibShared(Path sharedHDFS, FileSystem fsHDFS)
    throws IOException
  {
    // pick the most recently modified matching directory
    FileStatus fsDir = null;
    long dmodtime = -1;
    // A null result is treated like an empty match and yields no map.
    FileStatus[] listHDFS = fsHDFS.globStatus(sharedHDFS);
    if (listHDFS != null && listHDFS.length > 0)
    {
      for (FileStatus fs : listHDFS)
      {
        if (fs.isDirectory()
            && (fsDir == null || fs.getModificationTime() >= dmodtime))
        {
          fsDir = fs;
          dmodtime = fs.getModificationTime();
        }
      }
    }

    if (fsDir == null) { return null; }

    Map<File, Path> map = new HashMap<File, Path>();
    // Only plain files directly inside the chosen directory are mapped; subdirectories are not
    // searched.
    for (FileStatus fs : fsHDFS.listStatus(fsDir.getPath()))
    {
      if (fs.isFile())
      {
        findLibFile(fs, map);
      }
    }

    return map;
  }

  /** Maps the first local library file with the same name and length to the shared file. */
  private void findLibFile(FileStatus fsLib, Map<File, Path> map)
  {
    Path pathLib = fsLib.getPath();
    String nameLib = pathLib.getName();
    long flenLib = fsLib.getLen();

    for (Map<List<String>, LinkedHashSet<File>> libCfg : m_libLocal)
    {
      for (Set<File> files : libCfg.values())
      {
        for (File path : files)
        {
          // Matching is by name and byte length only. When two local files match, only the first
          // in configuration order is mapped and the other stays local.
          if (path.getName().equals(nameLib) && path.length() == flenLib)
          {
            map.put(path, pathLib);
            return;
          }
        }
      }
    }
  }

  /** Used to log Ant messages */
  private static final class OXHAntListener implements BuildListener
  {
    public void buildStarted(BuildEvent event)
    {
      logEvent("buildStarted", event);
    }

    public void buildFinished(BuildEvent event)
    {
      logEvent("buildFinished", event);
    }

    public void targetStarted(BuildEvent event)
    {
      logEvent("targetStarted", event);
    }

    public void targetFinished(BuildEvent event)
    {
      logEvent("targetFinished", event);
    }

    public void taskStarted(BuildEvent event)
    {
      logEvent("taskStarted", event);
    }

    public void taskFinished(BuildEvent event)
    {
      logEvent("taskFinished", event);
    }

    public void messageLogged(BuildEvent event)
    {
      logEvent(null, event);
    }

    private StringBuilder m_msg;

    private void logEvent(String eventName, BuildEvent event)
    {
      // The buffer is reused across events, so each message is logged before the next event
      // overwrites it.
      if (m_msg == null)
      {
        m_msg = new StringBuilder();
      }
      else
      {
        m_msg.delete(0, m_msg.length());
      }

      Project proj = event.getProject();
      String projName = proj != null ? proj.getName() : null;
      if (projName != null)
        m_msg.append(projName);
      m_msg.append('/');

      Target targ = event.getTarget();
      String targName = targ != null ? targ.getName() : null;
      if (targName != null)
        m_msg.append(targName);
      m_msg.append('/');

      Task task = event.getTask();
      String taskName = task != null ? task.getTaskName() : null;
      if (taskName != null)
        m_msg.append(taskName);
      m_msg.append('/');

      // The format is project/target/task/event/priority, then the message. Missing parts leave an
      // empty segment, and messageLogged has no event name.
      if (eventName != null)
        m_msg.append(eventName);
      m_msg.append('/');
      m_msg.append(event.getPriority());

      String message = event.getMessage();
      if (message != null)
        m_msg.append(' ').append(message);

      OXHCli.LOG.trace(m_msg, event.getException());
    }

    /**
     * The listener is enabled when the OXH logger is at TRACE level.
     *
     * @return TRUE if Listener should be enabled
     */
    private static boolean isLogEnabled()
    {
      // Checked once per configuration file, when the listener would be attached.
      return OXHCli.LOG.isTraceEnabled();
    }
  }
}
