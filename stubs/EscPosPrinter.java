// Stand-in for the network ESC/POS ticket printer. Start it with: java stubs/EscPosPrinter.java [port] [folder]
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Listens on 127.0.0.1, port 9100 by default, keeps the bytes of each connection in the folder (target/printer by
 * default) as ticket-N.bin, and prints the ticket's text lines.
 */
public class EscPosPrinter {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        Path folder = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "target/printer"));
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("ESC/POS printer on 127.0.0.1:" + port + ", tickets kept in " + folder);
            for (int n = 1; ; n++) {
                try (Socket socket = server.accept()) {
                    byte[] bytes = socket.getInputStream().readAllBytes();
                    Path file = Files.write(folder.resolve("ticket-" + n + ".bin"), bytes);
                    System.out.println("== " + file + " (" + bytes.length + " bytes)");
                    System.out.print(text(bytes));
                }
            }
        }
    }

    /** The printable text: ESC/POS commands left out, the rest read in code page 850, which ESC t 2 selects. */
    static String text(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c == 0x1B) {
                // Every ESC other than ESC @ is skipped as three bytes, which fits ESC t, ESC a
                // and ESC E but not ESC/POS commands of other lengths, such as ESC *.
                i += i + 1 < b.length && b[i + 1] == '@' ? 1 : 2; // ESC @, or ESC x n
            } else if (c == 0x1D) {
                i += i + 2 < b.length && b[i + 1] == 'V' && (b[i + 2] & 0xFF) >= 65 ? 3 : 2; // GS V m n, or GS x n
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), Charset.forName("IBM850"));
    }
}
