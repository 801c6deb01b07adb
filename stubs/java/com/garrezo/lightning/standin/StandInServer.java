/*
 * A stand-in for the Lightning server, for trying and testing the driver where no Lightning server
 * can be had. It is a small HiveServer2 (TCLIService) server on localhost that answers the SHOW and
 * DESC commands of the driver from a plain catalog file (such as stubs/catalog.txt); any other call
 * fails. Start it with the port (0 takes a free one) and the catalog file.
 */
package com.garrezo.lightning.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hive.service.auth.PlainSaslHelper;
import org.apache.hive.service.cli.OperationHandle;
import org.apache.hive.service.cli.OperationType;
import org.apache.hive.service.cli.RowSet;
import org.apache.hive.service.cli.RowSetFactory;
import org.apache.hive.service.cli.SessionHandle;
import org.apache.hive.service.cli.TableSchema;
import org.apache.hive.service.rpc.thrift.*;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class StandInServer {

  private record Answer(TableSchema schema, List<Object[]> rows) {}

  private static final Pattern COMMAND = Pattern.compile("SHOW (DATASOURCE|LIGHTNING|DATAMART|STREAMING) TABLES (.+)"
      + "|SHOW (DATASOURCES|LIGHTNING DATABASES|DATAMARTS|STREAMING DATASOURCE|PERMANENT VIEWS)|DESC (.+)",
      Pattern.CASE_INSENSITIVE);
  private static final Map<String, String> LISTED_KINDS = Map.of("DATASOURCES", "datasource",
      "LIGHTNING DATABASES", "lightning", "DATAMARTS", "datamart", "STREAMING DATASOURCE", "streaming",
      "PERMANENT VIEWS", "view");

  /** The names of each kind, in the order of the catalog. */
  private final Map<String, List<Object[]>> names = new HashMap<>();
  /** The [name, relation] of the tables of each schema, under "kind name". */
  private final Map<String, List<Object[]>> tables = new HashMap<>();
  /** The [name, type, comment] of the columns of each table under "schema.table", of a view under its name. */
  private final Map<String, List<Object[]>> columns = new HashMap<>();
  private final Map<OperationHandle, Answer> answers = new ConcurrentHashMap<>();
  private volatile TProtocolVersion protocol;

  public StandInServer(String catalogFile) throws Exception {
    String schema = null;
    String table = null;
    for (String line : Files.readAllLines(Paths.get(catalogFile))) {
      String[] fields = line.trim().split("\\s+", 4);
      if (fields[0].isEmpty() || fields[0].startsWith("#")) {
        continue;
      } else if (fields[0].equals("table")) {
        tables.get(schema).add(new Object[] {fields[1], fields.length > 2 ? fields[2] : null});
        table = schema.split(" ")[1] + "." + fields[1];
      } else if (fields[0].equals("column")) {
        columns.computeIfAbsent(table, key -> new ArrayList<>())
            .add(new Object[] {fields[1], fields[2], fields.length > 3 ? fields[3] : null});
      } else {
        names.computeIfAbsent(fields[0], key -> new ArrayList<>()).add(new Object[] {fields[1]});
        schema = fields[0] + " " + fields[1];
        tables.put(schema, new ArrayList<>());
        table = fields[1];
      }
    }
  }

  private Answer answer(String statement) {
    Matcher matcher = COMMAND.matcher(statement.trim().replaceAll("\\s+", " "));
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Unknown command: " + statement);
    } else if (matcher.group(1) != null) {
      String kind = matcher.group(1).toLowerCase();
      List<Object[]> rows = find(tables, kind + " " + unquote(matcher.group(2)));
      return kind.equals("datasource") ? answer(rows, "name", "relation") : answer(rows, "name");
    } else if (matcher.group(3) != null) {
      String kind = LISTED_KINDS.get(matcher.group(3).toUpperCase());
      return answer(names.getOrDefault(kind, List.of()), kind.equals("streaming") ? "source_name" : "name");
    }
    return answer(find(columns, unquote(matcher.group(4))), "col_name", "data_type", "comment");
  }

  private static Answer answer(List<Object[]> rows, String... columnNames) {
    TableSchema schema = new TableSchema();
    for (String columnName : columnNames) {
      schema.addStringColumn(columnName, "");
    }
    return new Answer(schema, rows);
  }

  private static List<Object[]> find(Map<String, List<Object[]>> map, String key) {
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException("Unknown name: " + key);
    }
    return map.get(key);
  }

  private static String unquote(String name) {
    return name.matches("'.*'|\".*\"|`.*`") ? name.substring(1, name.length() - 1) : name;
  }

  private static TStatus ok() {
    return new TStatus(TStatusCode.SUCCESS_STATUS);
  }

  public TOpenSessionResp OpenSession(TOpenSessionReq req) {
    // The client's protocol version is echoed back here, whereas HiveServer2 answers with the
    // lower of the client's version and its own.
    protocol = req.getClient_protocol();
    TOpenSessionResp resp = new TOpenSessionResp(ok(), protocol);
    resp.setSessionHandle(new SessionHandle(protocol).toTSessionHandle());
    resp.setConfiguration(new HashMap<>());
    return resp;
  }

  public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
    TExecuteStatementResp resp = new TExecuteStatementResp(ok());
    try {
      Answer answer = answer(req.getStatement());
      OperationHandle handle = new OperationHandle(OperationType.EXECUTE_STATEMENT, protocol);
      handle.setHasResultSet(true);
      answers.put(handle, answer);
      resp.setOperationHandle(handle.toTOperationHandle());
    } catch (IllegalArgumentException e) {
      resp.getStatus().setStatusCode(TStatusCode.ERROR_STATUS);
      resp.getStatus().setErrorMessage(e.getMessage());
    }
    return resp;
  }

  public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
    TGetOperationStatusResp resp = new TGetOperationStatusResp(ok());
    // Every operation is reported finished at once, whereas HiveServer2 reports the real state,
    // such as running or error.
    resp.setOperationState(TOperationState.FINISHED_STATE);
    return resp;
  }

  public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
    TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
    resp.setSchema(answers.get(new OperationHandle(req.getOperationHandle())).schema().toTTableSchema());
    return resp;
  }

  /**
   * maxRows and the fetch orientation are ignored and all rows go in one batch, whereas
   * HiveServer2 sends at most maxRows per call.
   */
  public TFetchResultsResp FetchResults(TFetchResultsReq req) {
    OperationHandle handle = new OperationHandle(req.getOperationHandle());
    Answer answer = answers.get(handle);
    RowSet rowSet = RowSetFactory.create(answer.schema(), protocol, false);
    for (Object[] row : answer.rows()) {
      rowSet.addRow(Arrays.copyOf(row, answer.schema().getSize()));
    }
    // the rows once, then none
    answers.put(handle, new Answer(answer.schema(), List.of()));
    TFetchResultsResp resp = new TFetchResultsResp(ok());
    resp.setResults(rowSet.toTRowSet());
    resp.setHasMoreRows(false);
    return resp;
  }

  public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
    answers.remove(new OperationHandle(req.getOperationHandle()));
    return new TCloseOperationResp(ok());
  }

  public TCloseSessionResp CloseSession(TCloseSessionReq req) {
    // Nothing is freed here, and answers stay until CloseOperation, whereas HiveServer2 closes the
    // session's operations with it.
    return new TCloseSessionResp(ok());
  }

  /**
   * Serves the catalog on localhost at the port, 0 for a free one, and returns the port.
   */
  public static int start(int port, String catalogFile) throws Exception {
    StandInServer standIn = new StandInServer(catalogFile);
    // Each TCLIService call goes to the method of the same name above; the others fail.
    TCLIService.Iface service = (TCLIService.Iface) Proxy.newProxyInstance(StandInServer.class.getClassLoader(),
        new Class<?>[] {TCLIService.Iface.class}, (proxy, method, args) -> {
          try {
            return StandInServer.class.getMethod(method.getName(), method.getParameterTypes()).invoke(standIn, args);
          } catch (NoSuchMethodException e) {
            // Calls with no method here, such as GetTables or GetInfo, fail, though HiveServer2
            // serves them.
            throw new TApplicationException(method.getName() + " is not served by the stand-in");
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
    ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(socket))
        .processor(new TCLIService.Processor<>(service))
        .transportFactory(PlainSaslHelper.getPlainTransportFactory("NONE"))
        .protocolFactory(new TBinaryProtocol.Factory()));
    new Thread(server::serve).start();
    return socket.getLocalPort();
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Stand-in Lightning server on localhost:" + start(Integer.parseInt(args[0]), args[1]));
  }
}
