/*
 * Stand-in for a network receipt printer (a device, not rebuilt here). It listens on a TCP port
 * and appends every byte that a connection sends to a file, so the ESC/POS that the app prints
 * can be read back. Run: java stubs/PrinterStub.java PORT FILE
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStub {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                try (Socket client = server.accept();
                     OutputStream file = new FileOutputStream(args[1], true)) {
                    client.getInputStream().transferTo(file);
                }
            }
        }
    }
}
