// A plain stand-in for the 3D printer, which these machines lack: it serves PrinterRepository's
// HTTP calls on 127.0.0.1 and keeps the state they change. Run: java stubs/PrinterStandIn.java PORT
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class PrinterStandIn {
    static volatile String printState = "printing", nozzle = "0", bed = "0", lightOn = "false", brightness = "80";
    static volatile boolean cameraOn;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", PrinterStandIn::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        // A POST body's JSON values by position: true at 1, 55 at 3 in {"on":true,"brightness":55}
        String[] values = new String(ex.getRequestBody().readAllBytes()).split("[:,}]");
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "GET /api/state" -> {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write("""
                    {"printer_name":"Stand-in","print_state":"%s","nozzle_target":%s,"bed_target":%s,"light_on":%s,\
                    "light_brightness":%s}""".formatted(printState, nozzle, bed, lightOn, brightness).getBytes());
            }
            case "POST /printer/print/pause" -> printState = "paused";
            case "POST /printer/print/resume" -> printState = "printing";
            case "POST /printer/print/cancel" -> printState = "standby";
            case "POST /api/light" -> { lightOn = values[1]; brightness = values[3]; }
            case "POST /api/temperature" -> { nozzle = values[1]; bed = values[3]; }
            case "POST /api/camera/start" -> cameraOn = true;
            case "POST /api/camera/stop" -> cameraOn = false;
            case "GET /api/camera/stream" -> stream(ex);
            default -> ex.sendResponseHeaders(404, -1);
        }
        if (ex.getResponseCode() == -1) ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    static void stream(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int n = 0; cameraOn; n++) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.getHSBColor(n * 0.1f, 0.8f, 0.9f));
            g.fillRect(0, 0, 320, 240);
            out.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
            ImageIO.write(image, "jpg", out);
            out.flush();
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
        }
    }
}
