/*
 * Fetches HTTP resources and turns them into byte buffers, strings, images or property lists.
 * Every request goes through the four-argument getStream. It picks a proxy with getProxy, sends
 * optional headers and body, and follows redirects by calling itself. It returns the live response
 * stream, a serialized header map for HEAD, or null for other statuses. readStream drains such a
 * stream into a little-endian ByteBuffer. The page helpers build on getAndRead: they fetch a page,
 * pull a value out of an element by its id with a regex, then fetch or decode that value as image
 * data for JPListUtil to parse.
 */
package com.evmerex.util;

import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class HttpUtil {

    /**
     * Shared zero-length array backing every empty result, so those results allocate no new array.
     */
    private static final byte[] EMPTY = new byte[0];

    /* Connection Methods */
    public static InputStream getGETStream(String url) throws IOException {
        return getStream(url, null, "GET");
    }

    public static InputStream getGETStream(String url, Map<String, String> headers)
            throws IOException {
        return getStream(url, headers, "GET");
    }

    public static InputStream getPOSTStream(String url, ByteBuffer postData) throws IOException {
        return getStream(url, null, "POST", postData);
    }

    public static InputStream getHEADStream(String url) throws IOException {
        return getStream(url, null, "HEAD");
    }

    public static InputStream getStream(String url, Map<String, String> headers, String method)
            throws IOException {
        return getStream(url, headers, method, null);
    }

    /* Read Methods */
    public static ByteBuffer getAndRead(String url) throws IOException {
        return getAndRead(url, "GET", null);
    }

    public static ByteBuffer getAndRead(String url, Map<String, String> headers) throws IOException {
        return getAndRead(url, "GET", headers, null);
    }

    /**
     * A null stream from a non-success status does not throw here; readStream turns it into an
     * empty buffer.
     */
    public static ByteBuffer getAndRead(String url, String method, ByteBuffer data)
            throws IOException {
        return readStream(getStream(url, null, method, data));
    }

    public static ByteBuffer getAndRead(String url, String method, Map<String, String> headers,
            ByteBuffer data) throws IOException {
        return readStream(getStream(url, headers, method, data));
    }

    /* Stream Method*/
    public static InputStream getStream(String url, Map<String, String> headers, String method,
            ByteBuffer data) throws IOException {
        // A null URL becomes an empty string, which new URL rejects with a MalformedURLException.
        url = url == null ? "" : url.trim();
        URL latestUrl = new URL(url);
        Proxy prox = getProxy(url);
        HttpURLConnection con = (HttpURLConnection) latestUrl.openConnection(prox);
        con.setRequestMethod(method);
        // Output is enabled for every method, but a body is written only when data is non-null.
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setInstanceFollowRedirects(true);
        con.setUseCaches(false);
        if (data != null) {
            con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The length is that of the whole backing array, not the buffer's remaining bytes,
            // matching what is written below.
            con.setRequestProperty("Content-Length", "" + data.array().length);
        }
        // Caller headers are applied after the defaults above, so a caller's Content-Type or
        // Content-Length replaces them.
        if (headers != null && headers.size() > 0) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                con.setRequestProperty(key, headers.get(key));
            }
        }

        con.connect();

        // The body must be written before getResponseCode below, because that call completes the
        // request.
        if (data != null) {
            OutputStream out = con.getOutputStream();
            out.write(data.array());
            out.flush();
        }

        int statusCode = con.getResponseCode();

        if (statusCode >= 200 && statusCode < 300) {
            // For HEAD the header map is serialized with ObjectOutputStream; readHeaders reverses
            // this.
            if (method.equalsIgnoreCase("HEAD")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                Map<String, List<String>> respheaders = con.getHeaderFields();
                oos.writeObject(respheaders);
                oos.flush();
                return new ByteArrayInputStream(baos.toByteArray());
            }
            // The caller owns this stream and must close it; readStream does.
            return con.getInputStream();

        }

        else if (statusCode >= 301 && statusCode < 400) {
            // Redirect (e.g. 301, 302, 307): follow the Location header, taken relative to this
            // URL, with the same body
            String redirect = con.getHeaderField("Location");
            // This also catches redirects HttpURLConnection will not follow itself, such as http
            // to https. Resolving against latestUrl turns a relative Location such as /a/b into a
            // full URL on the same host.
            return getStream(redirect == null ? null : new URL(latestUrl, redirect).toString(), headers, method, data);
        }

        // Any other status, including 1xx, 300, 4xx and 5xx, yields null, which callers must
        // handle.
        return null;
    }

    /**
     * The response must be an image ImageIO can decode into a byte-backed raster; otherwise
     * ImageIO returns null or the cast to DataBufferByte fails.
     */
    public static ByteBuffer readImage(String url) throws IOException {
        ByteBuffer buffer = readStream(getStream(url, null, "GET"));
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.array());
        BufferedImage bi = ImageIO.read(bais);
        DataBufferByte dbb = (DataBufferByte) bi.getRaster().getDataBuffer();

        // Wraps the raster's own pixel array in its sample layout, with the default big-endian
        // order.
        return ByteBuffer.wrap(dbb.getData());
    }

    public static ByteBuffer readDataImg(String url) throws IOException {
        ByteBuffer buffer = readStream(getStream(url, null, "GET"));
        // A response larger than 180114 bytes (690 + 179424) has its first 180114 bytes skipped;
        // otherwise only 103 are skipped. A response of 103 bytes or fewer gives an empty buffer.
        int max = (buffer.capacity() > 690 + 179424.0 ? 180114 : 103);
        int len = buffer.capacity() - max;
        if (len < 0) {
            return ByteBuffer.wrap(EMPTY).order(ByteOrder.LITTLE_ENDIAN);
        }
        byte[] nbytes = new byte[len];
        // Capacity equals the response length because readStream wraps an exact-size array;
        // position then get copies from offset max to the end.
        buffer.position(max);
        buffer.get(nbytes);
        return ByteBuffer.wrap(nbytes).order(ByteOrder.LITTLE_ENDIAN);

    }

    public static ByteBuffer readDataImgInId(String url, String id) throws IOException {
        // Takes the text after the comma inside the src attribute of the element with this id.
        String src = readTagContentInIdInURL(url, id, "src");
        byte[] decode = Base64.decode(src);
        return ByteBuffer.wrap(decode);
    }

    public static String readTagContentInIdInURL(String url, String id, String tag)
            throws IOException {
        String data = new String(getAndRead(url).array(), "UTF-8");
        // id and tag are spliced in as regex text, so characters such as '.' keep their regex
        // meaning. Example: <img id="p" src='data:x;base64,QUJD'/> with tag src captures QUJD.
        Pattern pat = Pattern.compile("</?\\w+\\s+(?:style=\"display:\\s*none\"\\s*|id=\"" + id
                + "\"\\s*|\\w+=\"\\w+\"\\s*)*" + tag + "='[^,]*,([^']*)'/?>");
        Matcher m = pat.matcher(data);
        if (m.find()) {
            data = m.group(1);
        }
        // With no match the whole page text is returned unchanged.
        return data;
    }

    public static String readIDContentInURL(String url, String id) throws IOException {
        String data = new String(getAndRead(url).array(), "UTF-8");
        Pattern pat = Pattern
                .compile("</?\\w+\\s+[^>]*(?<=id=\"" + id + "\")[^>]*>([^<]*)</?[^>]*>");
        Matcher m = pat.matcher(data);
        if (m.find()) {
            data = m.group(1);
        }
        return data;
    }

    public static PList readImagePlist(String url, String id) throws IOException {
        // The element's text is used as the URL of an image whose pixel bytes are parsed as a
        // plist.
        ByteBuffer data = readImage(readIDContentInURL(url, id));
        return JPListUtil.buildPList(data);
    }

    public static PList readEmbeddedPlist(String url, String id) throws IOException {
        // Same as readImagePlist, but the payload comes from the fixed offsets in readDataImg
        // rather than decoded pixels.
        ByteBuffer data = readDataImg(readIDContentInURL(url, id));
        return JPListUtil.buildPList(data);
    }

    public static Map<String, List<String>> readHeaders(String url) throws IOException,
            ClassNotFoundException {
        InputStream is = getHEADStream(url);
        // getStream gives null for non-success statuses, so this reports them as an IOException.
        if (is == null) {
            throw new IOException("No headers for " + url);
        }
        ObjectInputStream ois = new ObjectInputStream(is);

        // Unchecked cast; it relies on getStream having serialized exactly this map type.
        Map<String, List<String>> headers = (Map<String, List<String>>) ois.readObject();
        return headers;
    }

    public static ByteBuffer readStream(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until end of stream.
            byte[] data = new byte[16384];
            int ret;

            while ((ret = is.read(data)) != -1) {
                baos.write(data, 0, ret);
            }

            // A successful read is little-endian, so callers such as JPListUtil see that order.
            return ByteBuffer.wrap(baos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);

        } catch (Exception e) {
        } finally {
            // Runs on both paths; a null stream throws here as well, and that is ignored.
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }

        // Reached after any failure, including a null stream; this buffer keeps the default
        // big-endian order, unlike the success path.
        return ByteBuffer.wrap(EMPTY);
    }

    public static Proxy getProxy(String url) {
        // Asks the JDK to consult the operating system's proxy settings when selecting.
        System.setProperty("java.net.useSystemProxies", "true");
        List<Proxy> proxies = null;
        try {
            proxies = ProxySelector.getDefault().select(new URI(url));

        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }

        // A DIRECT entry has a null address, so the first entry with an address wins; with none,
        // or a bad URI, NO_PROXY is used.
        if ((proxies != null) && (proxies.size() > 0)) {
            for (Proxy proxy : proxies) {
                if (proxy.address() != null) {
                    return proxy;
                }
            }
        }

        return Proxy.NO_PROXY;

    }
}
