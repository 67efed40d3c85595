/*
 * Command-line tool that exports ZooKeeper znodes to JSON, imports or updates znodes from such
 * JSON, or deletes znodes. main parses the options with Apache Commons CLI, checks the options
 * each command needs, and collects optional include and exclude paths, recursion, encoding,
 * ephemeral and overwrite flags. For each command it opens a Curator client with startCurator,
 * calls the matching ZKImportExportComponent method, and closes the client in a finally block.
 * Export and import share one JSON shape, because ZNodeDump is written and read with the same
 * ObjectMapper from ObjectMapperFactory.
 */
package com.ixsadex.apollo.command;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ZNodeDump;
import com.ixsadex.apollo.component.ZKImportExportComponent;
import com.netflix.config.DynamicPropertyFactory;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKImportExportCli {

  private static final Logger LOG = LoggerFactory.getLogger(ZKImportExportCli.class);

  /**
   * Long option names; main uses each one both to build an Option and to query the parsed
   * CommandLine, so changing a value changes the accepted flag and every lookup together.
   */
  private static final String ZKHOST = "zkhost";
  private static final String GET_ZNODE_COMMAND = "export";
  private static final String UPLOAD_ZNODE_COMMAND = "import";
  private static final String UPDATE_ZNODE_COMMAND = "update";
  private static final String DELETE_ZNODE_COMMAND = "delete";
  private static final String CMD = "cmd";
  private static final String PATH = "path";
  private static final String INCLUDE_PATHS = "include";
  private static final String EXCLUDE_PATHS = "exclude";
  private static final String FILE_NAME = "filename";
  private static final String HELP = "help";
  private static final String RECURSIVE = "recursive";
  private static final String NON_RECURSIVE = "non-recursive";
  /**
   * Long name of the -e option whose value is passed to getNodeInfo as the encoding type for
   * exported znode values.
   */
  private static final String VALUES = "encode";
  private static final String OVERWRITE = "overwrite";
  private static final String EPHEMERAL = "ephemeral";

  /**
   * Property keys read through Archaius DynamicPropertyFactory to tune the Curator retry policy in
   * startCurator.
   */
  private static final String CURATOR_ZK_BASE_SLEEP_MS = "curator.base.sleep.ms";
  private static final String CURATOR_ZK_MAX_RETRIES = "curator.max.retries";
  private static final String CURATOR_NAMESPACE = "curator.namespace";

  private static final String DEFAULT_CURATOR_NAMESPACE = "lucid";

  /**
   * Builds and starts a client for the given connect string, with an exponential backoff retry
   * whose base sleep defaults to 1000 ms and whose retry count defaults to 3 when the properties
   * are unset.
   */
  private static CuratorFramework startCurator(String zkHost) {
    int baseSleepTimeMs = DynamicPropertyFactory.getInstance().getIntProperty(CURATOR_ZK_BASE_SLEEP_MS, 1000).get();
    int maxRetries = DynamicPropertyFactory.getInstance().getIntProperty(CURATOR_ZK_MAX_RETRIES, 3).get();
    DynamicPropertyFactory.getInstance().getStringProperty(CURATOR_NAMESPACE, DEFAULT_CURATOR_NAMESPACE).get();
    CuratorFramework curator =
      ApolloCuratorFrameworkFactory.newClient(zkHost, null,
          new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries));


    LOG.debug("Starting "+curator);
    // The client must be started before any operation; every command branch in main pairs this
    // with stopCurator in a finally block.
    curator.start();
    return curator;
  }

  private static void stopCurator(CuratorFramework curator) {
    curator.close();
  }

  /**
   * Reads the arguments, dispatches on the -c value, and runs exactly one of export, import,
   * update or delete against the -z connect string.
   */
  public static void main(String[] args) throws Exception {
    CommandLineParser parser = new DefaultParser();

    Options options = new Options();

    // Only -z and -c are marked required, so leaving either out makes parse throw ParseException;
    // options needed by a single command, such as -p or -f, are checked by hand in that command's
    // branch.
    Option zkHostOption = Option.builder("z").hasArg().required().desc("Zookeeper Connect string").longOpt(ZKHOST).build();
    Option commandOption = Option.builder("c").hasArg().required().desc("Command to execute. Valid commands: 'export', 'import', 'update' , 'delete'.").longOpt(CMD).build();
    Option fileNameOption = Option.builder("f").hasArg().longOpt(FILE_NAME).desc("File to read/save data").build();
    Option znodePathOption = Option.builder("p").hasArg().longOpt(PATH).desc("ZNode path").build();
    Option recursiveOption = Option.builder("r").hasArg(false).longOpt(RECURSIVE).desc("Perform recursive operations on znodes").build();
    Option nonRecursiveOption = Option.builder("nr").hasArg(false).longOpt(NON_RECURSIVE).desc("Do not perform recursive operations on znodes").build();
    Option overwriteOption = Option.builder("o").hasArg(false).longOpt(OVERWRITE).desc("Overwrite data for existing Znodes. Valid only with 'update' command").build();
    Option valuesOption = Option.builder("e").hasArg().longOpt(VALUES).desc("Type of encoding for znodes. (Valid options: 'none', 'utf-8', 'base64')").build();
    // hasArgs takes every following token up to the next option, and the space separator also
    // splits one quoted argument, so "-ip '/a /b'" gives the list [/a, /b].
    Option includes = Option.builder("ip").hasArgs().valueSeparator(' ').longOpt(INCLUDE_PATHS).desc("zk paths to include").build();
    Option excludes = Option.builder("ep").hasArgs().valueSeparator(' ').longOpt(EXCLUDE_PATHS).desc("zk paths to exclude").build();
    Option ephemeralOption = Option.builder("eph").hasArg(false).longOpt(EPHEMERAL).desc("Include ephemeral nodes while exporting znodes").build();

    options.addOption(zkHostOption);
    options.addOption(commandOption);
    options.addOption(znodePathOption);
    options.addOption(fileNameOption);
    options.addOption(excludes);
    options.addOption(includes);
    options.addOption(recursiveOption);
    options.addOption(nonRecursiveOption);
    options.addOption(valuesOption);
    options.addOption(overwriteOption);
    options.addOption(ephemeralOption);
    options.addOption(new Option("h", HELP, false, "bring up this help page"));

    ZKImportExportComponent zookeeperComponent = new ZKImportExportComponent();
    ObjectMapper objectMapper = ObjectMapperFactory.create();

    try {
      CommandLine line = parser.parse(options, args);
      if (line.hasOption(HELP)) {
        printHelpMessage(options);
      }

      // The commands are matched with case-sensitive equals, so "Export" falls through to the
      // unknown-command branch.
      if (line.getOptionValue(CMD).equals(GET_ZNODE_COMMAND)) {
        if (!line.hasOption(PATH)) {
          printHelpMessage(options);
          System.out.println("-"+PATH+ "is required for command "+GET_ZNODE_COMMAND);
          System.exit(1);
        }

        String fileName = null;
        String zkHost = line.getOptionValue(ZKHOST);
        String path = line.getOptionValue(PATH);
        List<String> includePaths = null;
        List<String> excludePaths = null;
        // Export, import and update recurse by default and only -nr turns recursion off; -r is not
        // read in these branches.
        Boolean recursive = true;
        Boolean ephemeral = false;
        // Null encoding, include and exclude lists mean the option was not given; they are passed
        // on to the component as null rather than as empty values.
        String values = null;

        if (line.hasOption(FILE_NAME)) {
          fileName = line.getOptionValue(FILE_NAME);
        }

        if (line.hasOption(INCLUDE_PATHS)) {
          includePaths = Arrays.asList(line.getOptionValues(INCLUDE_PATHS));
        }

        if (line.hasOption(EXCLUDE_PATHS)) {
          excludePaths = Arrays.asList(line.getOptionValues(EXCLUDE_PATHS));
        }

        if (line.hasOption(NON_RECURSIVE)) {
          recursive = false;
        }

        if (line.hasOption(VALUES)) {
          values = line.getOptionValue(VALUES);
        }

        if (line.hasOption(EPHEMERAL)) {
          ephemeral = true;
        }

        CuratorFramework curator = startCurator(zkHost);
        try {
          ZNodeDump zNodeDump = zookeeperComponent.getNodeInfo(curator, path, recursive, excludePaths, includePaths, values, ephemeral);
          // The whole dump is built in memory and serialized to a single JSON string before
          // anything is written.
          String zNodeDumpAsString = objectMapper.writeValueAsString(zNodeDump);

          if (fileName != null) {
            File file = new File(fileName);
            // An existing output file is never replaced; the run stops with status 1, after the
            // znodes have already been read from ZooKeeper.
            if (file.exists()) {
              LOG.error("The file with name '"+ fileName + "' already exists.");
              System.exit(1);
            }
            // FileUtils creates missing parent directories and writes the JSON as UTF-8.
            FileUtils.writeStringToFile(file, zNodeDumpAsString, "UTF-8");
            LOG.info("Data written to file '" + file.getAbsolutePath()+"'");
          }

          else {
            // Without -f the JSON goes to standard output, so it can be redirected or piped.
            System.out.println(zNodeDumpAsString);
          }

        } catch (Exception e) {
          // Logs the full argument list for context, then rethrows so main ends with the original
          // exception after the finally block closes the client.
          LOG.error("Exception while processing args '"+ Arrays.asList(args) + "'");
          throw e;
        } finally {
          stopCurator(curator);
        }
      }

      else if (line.getOptionValue(CMD).equals(UPLOAD_ZNODE_COMMAND)) {
        if (!line.hasOption(FILE_NAME)) {
          printHelpMessage(options);
          System.out.println("-"+FILE_NAME+ " required for command "+UPLOAD_ZNODE_COMMAND);
          System.exit(1);
        }

        String fileName = line.getOptionValue(FILE_NAME);
        String zkHost = line.getOptionValue(ZKHOST);
        List<String> includePaths = null;
        List<String> excludePaths = null;
        Boolean recursive = true;

        if (line.hasOption(INCLUDE_PATHS)) {
          includePaths = Arrays.asList(line.getOptionValues(INCLUDE_PATHS));
        }

        if (line.hasOption(EXCLUDE_PATHS)) {
          excludePaths = Arrays.asList(line.getOptionValues(EXCLUDE_PATHS));
        }

        if (line.hasOption(NON_RECURSIVE)) {
          recursive = false;
        }

        // The file is checked and parsed before any connection is opened, so a missing or
        // malformed file fails without contacting ZooKeeper.
        File file = new File(fileName);
        if (!file.exists()) {
          LOG.error("Could not locate file at path '"+file.getAbsolutePath()+"'");
          System.exit(1);
        }
        // Parses a file in the format the export branch writes; Jackson errors on malformed JSON
        // propagate out of main.
        ZNodeDump zNodeDump = objectMapper.readValue(file, ZNodeDump.class);

        CuratorFramework curator = startCurator(zkHost);
        try {
          // Import passes no overwrite flag, unlike update, which passes the -o value through.
          zookeeperComponent.uploadZKData(curator, recursive, excludePaths, includePaths, zNodeDump);
        } catch (Exception e) {
          LOG.error("Exception while processing args '"+ Arrays.asList(args) + "'");
          throw e;
        } finally {
          stopCurator(curator);
        }
      }

      else if (line.getOptionValue(CMD).equals(UPDATE_ZNODE_COMMAND)) {
        if (!line.hasOption(FILE_NAME)) {
          printHelpMessage(options);
          System.out.println("-"+FILE_NAME+ " required for command "+UPDATE_ZNODE_COMMAND);
          System.exit(1);
        }

        String fileName = line.getOptionValue(FILE_NAME);
        String zkHost = line.getOptionValue(ZKHOST);
        List<String> includePaths = null;
        List<String> excludePaths = null;
        Boolean recursive = true;
        // Overwrite stays false unless -o is given.
        Boolean overwrite = false;

        if (line.hasOption(INCLUDE_PATHS)) {
          includePaths = Arrays.asList(line.getOptionValues(INCLUDE_PATHS));
        }

        if (line.hasOption(EXCLUDE_PATHS)) {
          excludePaths = Arrays.asList(line.getOptionValues(EXCLUDE_PATHS));
        }

        if (line.hasOption(NON_RECURSIVE)) {
          recursive = false;
        }

        if (line.hasOption(OVERWRITE)) {
          overwrite = true;
        }

        File file = new File(fileName);
        if (!file.exists()) {
          LOG.error("Could not locate file at path'"+file.getAbsolutePath()+"'");
          System.exit(1);
        }
        ZNodeDump zNodeDump = objectMapper.readValue(file, ZNodeDump.class);

        CuratorFramework curator = startCurator(zkHost);
        try {
          // The -o flag is read only in this branch and is handed to the component as the
          // overwrite argument.
          zookeeperComponent.updateZKData(curator, recursive, excludePaths, includePaths, overwrite, zNodeDump);
        } catch (Exception e) {
          LOG.error("Exception while processing args '"+ Arrays.asList(args) + "'");
          throw e;
        } finally {
          stopCurator(curator);
        }
      }

      else if (line.getOptionValue(CMD).equals(DELETE_ZNODE_COMMAND)) {
        if (!line.hasOption(PATH)) {
          printHelpMessage(options);
          System.out.println("-"+PATH+ " required for command "+DELETE_ZNODE_COMMAND);
          System.exit(1);
        }

        String zkHost = line.getOptionValue(ZKHOST);
        String path = line.getOptionValue(PATH);
        // Delete is the reverse of the other commands: it is non-recursive by default and only -r
        // enables recursion, while -nr is ignored here.
        Boolean recursive = false;

        if (line.hasOption(RECURSIVE)) {
          recursive = true;
        }

        CuratorFramework curator = startCurator(zkHost);
        try {
          // Deletes at the single path given by -p; include and exclude paths are not read for
          // this command.
          zookeeperComponent.deleteZKData(curator, path, recursive);
        } catch (Exception e) {
          LOG.error("Exception while processing args '"+ Arrays.asList(args) + "'");
          throw e;
        } finally {
          stopCurator(curator);
        }
      }

      else {
        // An unrecognized command is only logged; main then returns normally without setting an
        // exit status.
        LOG.error("Unknown value '" + line.getOptionValue(CMD)+"' for argument '"+CMD+"'");
      }
    } catch (ParseException exp) {
      // Reached when a required option is missing, an unknown option is given or an option lacks
      // its argument; the parser message is printed before the usage text.
      System.out.println("Parsing exception: "+exp.getMessage());
      printHelpMessage(options);
    }
  }
  
  /**
   * Prints the generated option list under the class's canonical name, followed by fixed usage
   * examples for the wrapper script.
   */
  private static void printHelpMessage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    // HelpFormatter lists every registered option, including -h, with its short name, long name
    // and description.
    formatter.printHelp(ZKImportExportCli.class.getCanonicalName(), options);
    System.out.println("Examples:\n");
    System.out.println("zkImportExport.sh -z {zk_host} -cmd export -path {zk_path} -filename {file_to_write_json} -ip {inclusion_path1} . . {inclusion_pathn} (Optional) -ep {exclusion_path1} . . {exclusion_pathn} (Optional) -nr (Optional) -e {encode_type} (Optional) -eph (Optional)");
    System.out.println("zkImportExport.sh -z {zk_host} -cmd import -filename {file_to_read_json} -ip {inclusion_path1} . . {inclusion_pathn} (Optional) -ep {exclusion_path1} . . {exclusion_pathn} (Optional) -nr (Optional)");
    System.out.println("zkImportExport.sh -z {zk_host} -cmd update -filename {file_to_read_json} -ip {inclusion_path1} . . {inclusion_pathn} (Optional) -ep {exclusion_path1} . . {exclusion_pathn} (Optional) -nr (Optional) -o (Optional)");
    System.out.println("zkImportExport.sh -z {zk_host} -cmd delete -path {zk_path} -r (Optional)\n");
    // The concrete examples use a local connect string and a JSON file name to show the minimal
    // form of each command.
    System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd export -path /lucid -filename znode_lucid_dump.json");
    System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd import -filename znode_lucid_dump.json");
    System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd update -filename znode_lucid_dump.json");
    System.out.println("zkImportExport.sh -zkhost localhost:9983 -cmd delete -path /lucid/test");
  }

}
