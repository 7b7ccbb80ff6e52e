/*
 * Groups small helpers: float clamping, interpolation, wrapping and bounds tests, stream copying,
 * blocking HTTP GET and POST with optional gzip decoding, and SHA-256 hex hashing. The
 * asynchronous request methods run the blocking calls on one background thread. They hand the
 * outcome back through Scheduler.post, so callbacks run later from Scheduler.run rather than on
 * the network thread.
 */
package io.quatafen.app.utils;

import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.jdk8.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class Utils {
    /**
     * A single thread means all async requests, GET and POST alike, run one at a time in
     * submission order.
     */
    private static final ExecutorService HTTP_REQUEST_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    public static final Runnable EMPTY_RUNNABLE  = new Runnable() {
        @Override
        public void run() {}
    };

    public static final Predicate IS_NULL = new Predicate() {
        @Override
        public boolean test(Object it) {
            return isNull(it);
        }
    };

    public static float minmax(float val, float min, float max) {
        // NaN fails both comparisons and reaches the finiteness check, which yields the midpoint:
        // minmax(NaN, 0, 10) is 5. The bounds catch infinities first.
        return val < min ? min : val > max ? max : !isFinite(val) ?
                (min + max) * 0.5f : val;
    }

    /**
     * Moves current toward nextValue by delta times speed, with speed clamped to 10..1000, without
     * overshooting. From 0 toward 5 with speed 50 and delta 0.016, the step is 0.8.
     */
    public static float timeDeltaIncrement(float current, float nextValue, float speed, float delta) {
        return nextValue > current
                ? Math.min(nextValue, current + delta * minmax(speed, 10f, 1e3f))
                : Math.max(nextValue, current - delta * minmax(speed, 10f, 1e3f));
    }

    public static boolean isFinite(float value) {
        // NaN and both infinities fail this test.
        return Math.abs(value) <= Float.MAX_VALUE;
    }

    public static String traceStack(Throwable throwable) {
        if (throwable == null) {
            return "{No exception}";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static int fixNumberCyclic(int n, int min, int max) {
        // Wraps n into [min, max). Java's % keeps the sign of n - min, so a negative result is
        // shifted up: n=-1, min=0, max=10 gives -1, then 9. If max equals min, this divides by
        // zero and throws ArithmeticException.
        int modulo = (n - min) % (max - min);
        return (modulo < 0 ? modulo + (max - min) : modulo) + min;
    }

    public static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Neither stream is closed, and the return value is the byte count.
     */
    public static long copyData(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static String readString(InputStream input) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        // An InputStreamReader with no charset decodes with the platform default.
        copyLarge(new InputStreamReader(input), writer, buffer);
        return writer.toString();
    }

    private static long copyLarge(Reader input, Writer output, char[] buffer) throws IOException {
        long count = 0;
        int n;
        // The count is a long so it cannot overflow on inputs longer than Integer.MAX_VALUE units.
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    private static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static String httpPost(String url, String content) throws IOException {
        URL refUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) refUrl.openConnection();
        InputStream inputStream;

        // Ten-second connect and read timeouts bound each phase; a reply with an HTTP error status
        // makes getInputStream throw IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.connect();

        OutputStream outputStream = connection.getOutputStream();
        // getBytes uses the platform default charset, and closing the stream finishes the request
        // body before the response is read.
        outputStream.write(content.getBytes());
        outputStream.close();

        String contentEncoding = connection.getContentEncoding();
        // Only a Content-Encoding of exactly gzip is decompressed; anything else is read as is.
        if ("gzip".equals(contentEncoding)) {
            inputStream = new GZIPInputStream(connection.getInputStream());
        } else {
            inputStream = connection.getInputStream();
        }

        try {
            return readString(inputStream);
        } finally {
            inputStream.close();
        }
    }

    public static String httpGet(String url) throws IOException {
        URL refUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) refUrl.openConnection();
        InputStream inputStream;

        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.connect();
        String contentEncoding = connection.getContentEncoding();
        if ("gzip".equals(contentEncoding)) {
            inputStream = new GZIPInputStream(connection.getInputStream());
        } else {
            inputStream = connection.getInputStream();
        }

        try {
            return readString(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Streams the body into output, which stays open, and returns the number of decoded bytes
     * written.
     */
    public static long httpGet(String url, OutputStream output) throws IOException {
        URL refUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) refUrl.openConnection();
        InputStream inputStream;

        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.connect();
        String contentEncoding = connection.getContentEncoding();
        if ("gzip".equals(contentEncoding)) {
            inputStream = new GZIPInputStream(connection.getInputStream());
        } else {
            inputStream = connection.getInputStream();
        }

        try {
            return copyData(inputStream, output);
        } finally {
            inputStream.close();
        }
    }

    public static String hash(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Because getBytes uses the platform charset, the same text can hash differently under
            // different defaults.
            byte[] hash = digest.digest(string.getBytes());
            return bytesToHex(hash);
        } catch (Exception e) {
            // Checked exceptions, such as a missing algorithm, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte 0x0a
        // gives 266, then "10a", then "0a". SHA-256 yields 64 lowercase hex characters.
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static void httpGetRequest(final String url, final Consumer<String> success, final Consumer<Exception> fail) {
        HTTP_REQUEST_EXECUTOR_SERVICE.execute(new Runnable() {
            @Override
            public void run() {
                // result and e are final so the anonymous tasks can capture them.
                final String result;
                try {
                    result = Utils.httpGet(url);
                } catch(final IOException e) {
                    e.printStackTrace();
                    Scheduler.post(new Scheduler.Task() {
                        @Override
                        public void run() {
                            fail.accept(e);
                        }
                    });
                    return;
                }

                Scheduler.post(new Scheduler.Task() {
                    @Override
                    public void run() {
                        success.accept(result);
                    }
                });
            }
        });
    }

    public static void httpPostWithEntityRequest(final String url, final String content, final Consumer<String> success, final Consumer<Exception> fail) {
        // Follows the same flow as httpGetRequest but with POST, on the same request thread.
        HTTP_REQUEST_EXECUTOR_SERVICE.execute(() -> {
            final String result;
            try {
                result = httpPost(url, content);
            } catch(final IOException e) {
                e.printStackTrace();
                Scheduler.post(new Scheduler.Task() {
                    @Override
                    public void run() {
                        fail.accept(e);
                    }
                });
                return;
            }
            Scheduler.post(new Scheduler.Task() {
                @Override
                public void run() {
                    success.accept(result);
                }
            });
        });
    }

    public static float absMod(float x, float y) {
        float result = x % y;
        // Shifts a negative remainder up by y, so absMod(-30, 360) is 330; for positive y the
        // result lies in [0, y).
        return result < 0 ? result + y : result;
    }

    public static boolean isBothInside(float x1, float y1, float x2, float y2, float left, float right, float top, float bottom) {
        // Bounds are inclusive and top is the smaller y, so both points must lie within the
        // rectangle.
        return x1 >= left && x1 <= right && y1 >= top && y1 <= bottom
                && x2 >= left && x2 <= right && y2 >= top && y2 <= bottom;
    }

    public static boolean isInside(float x1, float y1, float left, float right, float top, float bottom) {
        return x1 >= left && x1 <= right && y1 >= top && y1 <= bottom;
    }

    public static boolean isNull(Object it) {
        return it == null;
    }

    public static float mix(float x, float y, float a) {
        // a=0 gives x and a=1 gives y; an a outside 0..1 extrapolates.
        return x * (1.f - a) + y * a;
    }

    public static float normDir(float x) {
        // Wraps an angle in radians into [0, 2π): -π/2 becomes 3π/2.
        float result = x % (float)(2*Math.PI);
        return result < 0.0f ? result + (float)(2*Math.PI) : result;
    }
}
