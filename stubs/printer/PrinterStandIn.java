// Plain stand-in for the network label printer, a device these machines lack. It listens on
// 127.0.0.1 only and speaks the raw TCP protocol that ZebraPrinter uses: a `! U1 getvar "NAME"`
// line is answered at once with the setting's value in double quotes ("?" for one it does not
// know), a `! U1 setvar "NAME" "VALUE"` line changes the setting, and any other stream (a ZPL
// label, a PDF, a firmware file, a `! CISDF` file download) is read to its end and saved as a
// numbered file in FOLDER. It prints one line per connection.
//   java stubs/printer/PrinterStandIn.java PORT FOLDER
package printer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterStandIn {
    private static final Pattern COMMAND =
            Pattern.compile("! U1 (getvar|setvar) \"([^\"]*)\"(?: \"([^\"]*)\")?");

    /** The printer's settings; setvar changes them. */
    public final Map<String, String> settings = new ConcurrentHashMap<>(Map.of(
            "device.product_name", "ZT410",
            "appl.name", "V75.20.01Z",
            "apl.enable", "none",
            "apl.settings", "none"));
    private final ServerSocket server;
    private final File folder;
    private int saved;

    public PrinterStandIn(int port, File folder) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        folder.mkdirs();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Handles one connection after another, until the process ends. */
    public void serve() throws IOException {
        while (true) {
            try (Socket socket = server.accept()) {
                System.out.println(handle(socket));
            } catch (IOException e) {
                System.out.println("connection failed: " + e);
            }
        }
    }

    private String handle(Socket socket) throws IOException {
        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
        in.mark(8);
        String head = new String(in.readNBytes(5), StandardCharsets.US_ASCII);
        in.reset();
        if (!head.equals("! U1 ")) {
            byte[] data = in.readAllBytes();
            String text = new String(data, 0, Math.min(data.length, 8), StandardCharsets.US_ASCII);
            String kind = text.startsWith("%PDF") ? "pdf" : text.startsWith("^XA") ? "zpl"
                    : text.startsWith("! CISDF") ? "download" : "data";
            File file = new File(folder, String.format("%03d.%s", ++saved, kind));
            // Written aside, then moved in, so that a file in FOLDER is always whole.
            Files.move(Files.write(Files.createTempFile("printer", ".part"), data), file.toPath());
            return "received " + kind + ", " + data.length + " bytes, saved as " + file;
        }
        StringBuilder report = new StringBuilder("commands:");
        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        OutputStream out = socket.getOutputStream();
        for (String line; (line = lines.readLine()) != null; ) {
            Matcher m = COMMAND.matcher(line.trim());
            if (!m.matches()) {
                report.append(" [unknown: ").append(line).append(']');
            } else if (m.group(1).equals("getvar")) {
                String value = settings.getOrDefault(m.group(2), "?");
                out.write(('"' + value + '"').getBytes(StandardCharsets.US_ASCII));
                out.flush();
                report.append(" [getvar ").append(m.group(2)).append(" = \"").append(value).append("\"]");
            } else if (m.group(2).equals("device.reset")) {
                report.append(" [device.reset: restarting]");
            } else {
                settings.put(m.group(2), m.group(3) == null ? "" : m.group(3));
                report.append(" [setvar ").append(m.group(2)).append(" = \"").append(m.group(3)).append("\"]");
            }
        }
        return report.toString();
    }

    public static void main(String[] args) throws IOException {
        PrinterStandIn printer = new PrinterStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("printer stand-in on 127.0.0.1:" + printer.port() + ", saving to " + args[1]);
        printer.serve();
    }
}
