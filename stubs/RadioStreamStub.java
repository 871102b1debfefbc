// Stand-in for the radio station (VayBeIRCAppConfig.radioStreamUrl, https://radio.stream.example:8024/), an outside
// server that can't be had here. It is not part of the app: runs and tests start it on 127.0.0.1 and map the station's
// host name to 127.0.0.1 with -Djdk.net.hosts.file.
//
// It serves, over HTTPS, an endless WAV stream (16-bit PCM mono) of a tone it generates, to every GET on any path.
// Its certificate (radio.stream.example and 127.0.0.1) is in stubs/radio-stub, with a trust store beside it
// (radio-truststore.p12, password "changeit") for the JVM that plays the stream; keytool makes them anew if missing.
//
// Run: java stubs/RadioStreamStub.java [port=8024] [folder=stubs/radio-stub]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.concurrent.Executors;

public class RadioStreamStub {
    static final String PASSWORD = "changeit";
    static final int SAMPLE_RATE = 22050;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8024;
        File folder = new File(args.length > 1 ? args[1] : "stubs/radio-stub");
        File keyStore = new File(folder, "radio-stub.p12");
        File trustStore = new File(folder, "radio-truststore.p12");
        if (!keyStore.exists() || !trustStore.exists()) {
            makeCertificate(folder, keyStore, trustStore);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                streamTone(out);
            } catch (IOException closedByListener) {
                // the player went away
            }
        });
        server.start();
        System.out.println("radio stand-in on https://127.0.0.1:" + port + "/ (trust store " + trustStore.getPath() + ")");
    }

    // A WAV header whose sizes say "as long as it goes", then a 440 Hz tone, paced at real time.
    static void streamTone(OutputStream out) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(-1);
        out.write(header.array());

        int chunkSamples = SAMPLE_RATE / 10;
        ByteBuffer chunk = ByteBuffer.allocate(chunkSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
        long sample = 0;
        while (true) {
            chunk.clear();
            for (int i = 0; i < chunkSamples; i++, sample++) {
                chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE)));
            }
            out.write(chunk.array());
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void makeCertificate(File folder, File keyStore, File trustStore) throws Exception {
        folder.mkdirs();
        File cert = new File(folder, "radio-stub.crt");
        keyStore.delete();
        trustStore.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-alias", "radio", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=radio.stream.example", "-ext", "SAN=dns:radio.stream.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "radio", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "radio", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }
}
