package se.welriro.swedebeat;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs the server stand-in (stubs/server) on the loopback port that the app's address settings
 * name, over a copy of the test data folder, which it may write to.
 */
public final class ServerStandIn {

    public static final int PORT = 8089;
    private static Process process;
    private static File data;

    /** (Re)starts it over a fresh copy of the data, so that no test sees another's sessions; returns its data folder. */
    public static synchronized File start(int tokenSeconds) throws IOException, InterruptedException {
        return start(tokenSeconds, 0);
    }

    /** With a files rate above 0, files go out at that many bytes a second, as on a slow network. */
    public static synchronized File start(int tokenSeconds, int filesRate) throws IOException, InterruptedException {
        stop();
        data = Files.createTempDirectory("server").toFile();
        Path source = Paths.get("src/test/resources/server");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, data.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        process = launch(PORT, "stubs/server/server.py", "--data", data.getPath(),
                "--token-seconds", String.valueOf(tokenSeconds), "--files-rate", String.valueOf(filesRate));
        return data;
    }

    /** The data folder of the running stand-in. */
    public static File data() {
        return data;
    }

    public static File start() throws IOException, InterruptedException {
        return start(3600);
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    private static Process drive;
    private static Process s3;
    private static File s3Data;

    /** The Drive stand-in (stubs/server/drive.py) on the port of the app's drive_url setting. */
    public static synchronized void startDrive() throws IOException, InterruptedException {
        if (drive == null || !drive.isAlive()) {
            drive = launch(8090, "stubs/server/drive.py");
        }
    }

    /** The S3 stand-in (stubs/server/s3.py) on the port of the app's s3_endpoint setting; returns its object folder. */
    public static synchronized File startS3() throws IOException, InterruptedException {
        if (s3 == null || !s3.isAlive()) {
            s3Data = Files.createTempDirectory("s3").toFile();
            s3 = launch(8091, "stubs/server/s3.py", "--data", s3Data.getPath());
        }
        return s3Data;
    }

    /** Stops the S3 stand-in, as when S3 can't be reached. */
    public static synchronized void stopS3() throws InterruptedException {
        if (s3 != null) {
            s3.destroy();
            s3.waitFor();
        }
    }

    /** Runs the Python program on the port, ended with the tests' JVM, once it answers there. */
    private static Process launch(int port, String program, String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", program, "--port", String.valueOf(port)));
        command.addAll(Arrays.asList(arguments));
        Process started = new ProcessBuilder(command).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return started;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException(program + " did not start");
    }
}
