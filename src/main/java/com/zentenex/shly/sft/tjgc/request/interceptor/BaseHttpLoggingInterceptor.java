/*
 * Logs OkHttp requests and responses at a level that can change at runtime. intercept builds one
 * request message and one response message in StringBuffers and passes each to the Logger in a
 * single call. At BODY level the request body is written into a Buffer so it can be read. The
 * response body is fully buffered and read through a clone, so the caller can still consume it.
 * Gzip bodies are unpacked from a byte copy, and the request or response is rebuilt around the raw
 * bytes. While a multipart body is written for logging, a static list marks its buffer, so
 * isLogBuffer can recognise it.
 */
package com.zentenex.shly.sft.tjgc.request.interceptor;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

/**
 * okHttp打印拦截器
 */
public class BaseHttpLoggingInterceptor implements Interceptor {
  //region 属性

  private static final java.util.logging.Logger rxNetworkLogger
      = java.util.logging.Logger.getLogger("RxNetwork");
  /**
   * Charset used when the body's Content-Type is missing or names no charset.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Shared by every instance and every thread. A buffer sits here only while requestBodyWriteTo
   * writes a multipart body into it. A copy-on-write list lets isLogBuffer read it while another
   * call adds or removes entries.
   */
  private static List<Buffer> CACHE_LOG_BUFFER_LIST = new CopyOnWriteArrayList<>();

  //endregion

  //region 属性

  /** 日志监听 */
  public interface Logger {
    /**
     * Receives the complete request message or the complete response message, or a single failure
     * line, per call.
     */
    void log(String message);

    /** A {@link Logger} that writes to the "RxNetwork" java.util.logging logger. */
    Logger DEFAULT = new Logger() {
      @Override
      public void log(String message) {

        // Splits long messages into 3500-character pieces. For example, 8000 characters are logged
        // as 0–3500, 3500–7000 and 7000–8000.
        if (message != null && message.length() > 3500) {
          // 超过3500个字符,分段打印
          for (int i = 0; i < message.length(); i += 3500) {
            int start = i;
            int end = start + 3500;

            // Only the last piece can be shorter, so it is cut at the string's end to avoid
            // running past it.
            if (end < message.length()) {
              rxNetworkLogger.log(java.util.logging.Level.INFO, message.substring(start, end));
            } else {
              rxNetworkLogger
                  .log(java.util.logging.Level.INFO, message.substring(start, message.length()));
            }
          }
        } else {
          rxNetworkLogger.log(java.util.logging.Level.INFO, message);
        }
      }
    };
  }

  /**
   * Sink for all output; fixed at construction.
   */
  private final Logger logger;

  public BaseHttpLoggingInterceptor() {
    this(Logger.DEFAULT);
  }

  public BaseHttpLoggingInterceptor(Logger logger) {
    this.logger = logger;
  }

  /** 日志级别 */
  private volatile Level level = Level.NONE;

  /**
   * 设置日志级别 <b>Note:</b> 可以在运行时动态进行更改。
   */
  public BaseHttpLoggingInterceptor setLevel(Level level) {
    // Rejecting null here lets intercept compare the level without a null check.
    if (level == null) {
      throw new NullPointerException("level == null. Use Level.NONE instead.");
    }
    this.level = level;
    return this;
  }

  public Level getLevel() {
    return level;
  }

  /** 日志级别 */
  public enum Level {
    /** 不打印任何日志 */
    NONE,
    /** 发送请求和接收响应行 */
    BASIC,
    /** 包括请求和响应的headers */
    HEADERS,
    /** 包括请求和响应的headers和body */
    BODY
  }

  //endregion

  //region 实现 Interceptor

  @Override
  public Response intercept(Chain chain) throws IOException {
    // Reads the volatile field once, so a concurrent setLevel cannot mix two levels within one
    // call.
    Level level = this.level;

    Request request = chain.request();
    if (level == Level.NONE) {
      return chain.proceed(request);
    }

    //用于记录打印

    //用于表示请求日志
    StringBuffer requestMsgBuffer = new StringBuffer();
    //用于表示响应日志
    StringBuffer responseMsgBuffer = new StringBuffer();

    // BODY implies HEADERS, so the header flag is derived from it.
    boolean logBody = (level == Level.BODY);

    //日志级别为BODY或HEADERS时,记录headers
    boolean logHeaders = logBody || (level == Level.HEADERS);

    //请求体
    RequestBody requestBody = request.body();
    boolean hasRequestBody = requestBody != null;

    Connection connection = chain.connection();
    // connection() is null when no connection is bound yet, and then the protocol is left off the
    // first line.
    String requestStartMessage = "--> " + request.method() + ' ' + request.url() +
        (connection != null ? " " + connection.protocol() : "");

    // At BASIC only, the size goes on the first line; an unknown length is printed as -1.
    if (!logHeaders && hasRequestBody) {
      requestStartMessage += " (" + requestBody.contentLength() + "-byte body" + ')';
    }
    //追加请求信息
    requestMsgBuffer.append(requestStartMessage + "\n");

    // Filled from the rxnetwork-retryCount request header and shown on the response line as
    // "(重试：n)"; it stays null below HEADERS.
    String rxnetworkRetryCount = null;
    if (logHeaders) {

      if (hasRequestBody) {

        //如果请求体存在的话，获取请求体类型
        if (requestBody.contentType() != null) {
          requestMsgBuffer.append("Content-Type: " + requestBody.contentType() + "\n");
        }

        //如果请求体长度已知，则打印长度
        if (requestBody.contentLength() != -1) {
          requestMsgBuffer.append("Content-Length: " + requestBody.contentLength() + "\n");

        }
      }

      //请求头信息
      Headers headers = request.headers();
      for (int i = 0, count = headers.size(); i < count; i++) {
        String name = headers.name(i);
        // 对于"Content-Type",  "Content-Length"，在上面打印。这里不打印
        if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
          // The header is matched ignoring case, and it is still printed with the other headers.
          if (name.equalsIgnoreCase("rxnetwork-retryCount")) {
            rxnetworkRetryCount = headers.value(i);
          }
          requestMsgBuffer.append(name + ": " + headers.value(i) + "\n");
        }
      }

      if (logBody && hasRequestBody) {

        //判断请求内容是否为压缩文件
        if (bodyEncoded(request.headers())) {

          // Only a gzip body is decoded and printed. Any other non-identity encoding returns the
          // request unchanged, and only the END line is logged.
          request = appendGzipRequest(request, requestMsgBuffer);

          requestMsgBuffer.append(
              "--> END " + request.method() + " (encoded body omitted)" + "\n");
        } else {

          //定义一个存放参数内容的缓存
          Buffer buffer = new Buffer();

          // Writes the body into a private buffer that appendRequest then consumes. The request
          // passed on is the same object, so its body is written a second time by proceed.
          request = requestBodyWriteTo(request, buffer);

          // Length and type come from the original body, not from the buffer.
          appendRequest(buffer, request.method(), requestBody.contentType(),
              requestBody.contentLength(), requestMsgBuffer);

        }

      } else {

        String requestEndMessage = "--> END " + request.method();

        requestMsgBuffer.append(requestEndMessage + "\n");
      }
    }


    // Logged before proceed, so the request appears even when the call then fails.
    logger.log(requestMsgBuffer.toString());

    // The timing covers only proceed, that is, the downstream chain and the network, not the
    // logging work.
    long startNs = System.nanoTime();
    Response response;
    try {
      response = chain.proceed(request);
    }catch (Exception e) {
      // The failure is logged and rethrown unchanged, so callers see the same exception.
      logger.log("<-- HTTP FAILED: " + e);
      e.printStackTrace();
      throw e;
    }

    long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

    //获取网络响应的身体
    ResponseBody responseBody = response.body();

    //获取返回参数的长度
    long contentLength = responseBody.contentLength();

    // Example: Content-Length 512 gives "512-byte", and an unknown length of -1 gives
    // "unknown-length".
    String responseNetWorkPrefix = contentLength != -1 ? contentLength + "-byte" : "unknown-length";

    //添加响应行信息
    responseMsgBuffer.append("<-- " + response.code() + (response.message().isEmpty() ? "" :
        ' ' + response.message()) + ' ' + response.request().url() + " (" + tookMs + "ms" + (
        !logHeaders ? ", " + responseNetWorkPrefix + " body"
            : "") + ')'+(TextUtils.isEmpty(rxnetworkRetryCount) ? "" : "(重试："+rxnetworkRetryCount+")") + "\n");

    if (logHeaders) {

      //获取响应头
      Headers headers = response.headers();

      //相应头中的信息,追加到日志流中
      for (int i = 0, count = headers.size(); i < count; i++) {
        responseMsgBuffer.append(headers.name(i) + ": " + headers.value(i) + "\n");
      }

      //如果日志级别为BODY,打印body信息
      if (logBody && HttpHeaders.hasBody(response)) {

        //判断返回结果是否为压缩格式
        if (bodyEncoded(response.headers())) {

          // The original response is returned when the encoding is not gzip.
          response = appendGzipResponse(response, responseMsgBuffer);

          responseMsgBuffer.append("<--" + " END HTTP (encoded body omitted)" + "\n");
        } else {

          // Reads through responseBody.source() without consuming it, so the returned response
          // still carries the full body.
          boolean result = appendResponse(responseBody.source(), responseBody.contentType(),
              contentLength, responseMsgBuffer);

          // A binary body has already had its omitted line added, so the message is logged and the
          // response is returned as is.
          if (!result) {
            logger.log(responseMsgBuffer.toString());
            return response;
          }
        }

      } else {

        responseMsgBuffer.append("<--" + " END HTTP" + "\n");
      }
    }

    logger.log(responseMsgBuffer.toString());

    return response;
  }
  //endregion

  //region 私有方法

  //请求体为gzip压缩时,解压后打印内容,并返回可重新写出原始内容的请求
  private Request appendGzipRequest(Request request,
      StringBuffer request_msg) throws IOException {
    //判断请求内容是否为压缩文件
    if (!isGzip(request.headers())) {
      return request;
    }

    // The body is written once into this buffer; the gzip bytes are then split into a logged copy
    // and a copy for the rebuilt body.
    Buffer copiedBuffer = new Buffer();
    //转换到Buffer中
    RequestBody rawRequestBody = request.body();

    // The body is written once. The clone keeps the raw gzip bytes because readByteArray below
    // empties copiedBuffer.
    rawRequestBody.writeTo(copiedBuffer);
    //转换成BufferedSource
    Buffer clonedBuffer = copiedBuffer.clone();

    // Decompresses from a byte-array copy, so reading the text does not touch clonedBuffer.
    InputStream deCompressInputStream = new ByteArrayInputStream(copiedBuffer.readByteArray());
    BufferedSource gzipSource = Okio.buffer(new GzipSource(Okio.source(deCompressInputStream)));

    // The END line reports the original body's compressed length, not the decompressed size.
    appendRequest(gzipSource, request.method(), rawRequestBody.contentType(),
        rawRequestBody.contentLength(), request_msg);

    // The rebuilt body keeps the original type and length and writes the still-compressed bytes.
    Request newRequest = request.newBuilder()
        .method(request.method(), new RequestBody() {
          @Override
          public MediaType contentType() {
            return rawRequestBody.contentType();
          }

          @Override
          public long contentLength() throws IOException {
            return rawRequestBody.contentLength();
          }

          @Override
          public void writeTo(BufferedSink sink) throws IOException {
            Source source = null;
            try {
              source = Okio.source(clonedBuffer.inputStream());
              // request body需要重复使用，同时为了不影响当前请求，所以不能直接复制当前的source，此时的source已经不完整，
              // 现在使用cloneBuffer的inputStream产生一个新的source
              sink.writeAll(source);
            } finally {
              Util.closeQuietly(source);
            }
          }
        }).build();
    return newRequest;
  }

  /**
   * 追加返回的参数(请求参数默认都打印，如果有返回内容为二进制,则不打印)
   * @param source 数据内容
   * @param contentType 返回值类型
   * @param contentLength 返回值长度
   * @param destBuffer 存放数据的目标流
   * @return 内容是否为明文
   * @throws IOException
   */
  private boolean appendResponse(BufferedSource source, MediaType contentType,
      long contentLength, StringBuffer destBuffer) throws IOException {

    //默认utf-8编码
    Charset charset = UTF8;

    // Pulls the whole body into the source's own buffer without consuming it, so a large body is
    // held in memory in full.
    source.request(Long.MAX_VALUE);

    Buffer sourceBuffer = source.buffer();

    if (contentType != null) {
      charset = contentType.charset(UTF8);
    }

    // Only the first code points are checked; when they look binary, just the size is logged.
    if (!isPlaintext(sourceBuffer)) {

      destBuffer.append("<--"
          + " END HTTP (binary "
          + sourceBuffer.size()
          + "-byte body omitted)"
          + "\n");
      return false;
    }

    // A known length of zero logs no body text; an unknown length of -1 still prints the body.
    if (contentLength != 0) {

      // Reads a clone, so the bytes stay in the source for the caller.
      destBuffer
          .append(sourceBuffer.clone().readString(charset) + "\n");
    }

    destBuffer.append("<--"
        + " END HTTP ("
        + sourceBuffer.size()
        + "-byte body)"
        + "\n");
    return true;
  }

  /**
   * 追加请求的内容(请求参数默认都打印，如果为二进制,则不打印)
   * @param source 请求内容
   * @param method    请求类型
   * @param contentType 请求参数类型
   * @param contentLength 请求体参数大小
   * @throws IOException
   */
  private void appendRequest(BufferedSource source, String method, MediaType contentType,
      long contentLength, StringBuffer strBuffer) throws IOException {

    //默认utf-8编码
    Charset charset = UTF8;

    // For a Buffer this is a no-op; for the gzip source it decompresses everything into memory.
    source.request(Long.MAX_VALUE);
    Buffer buffer = source.buffer();
    if (contentType != null) {
      charset = contentType.charset(UTF8);
    }

    if (isPlaintext(buffer)) {

      // Consumes the buffer. This is fine because it is a private copy, not the body sent on.
      strBuffer
          .append(buffer.readString(charset) + "\n");

      strBuffer.append("--> END " + method
          + " (" + contentLength + "-byte body)" + "\n");
    } else {

      strBuffer.append("--> END " + method + " (binary "
          + contentLength + "-byte body omitted)" + "\n");
    }

  }

  private Response appendGzipResponse(Response response, StringBuffer destBuffer)
      throws IOException {

    if (!isGzip(response.headers())) {
      return response;
    }

    ResponseBody responseBody = response.body();

    // bytes() reads the whole compressed body and closes the original.
    byte[] responseBinary = responseBody.bytes();

    //解压
    appendResponse(Okio.buffer(new GzipSource(
            Okio.source(new ByteArrayInputStream(responseBinary)))), responseBody.contentType(),
        responseBody.contentLength(), destBuffer);

    // The new body serves the same compressed bytes, with headers unchanged; each source() call
    // opens a fresh stream over the array.
    return response.newBuilder().body(new ResponseBody() {
      @Override
      public MediaType contentType() {
        return responseBody.contentType();
      }

      @Override
      public long contentLength() {
        return responseBody.contentLength();
      }

      @Override
      public BufferedSource source() {

        return Okio.buffer(
            Okio.source(new ByteArrayInputStream(responseBinary)));
      }
    }).build();
  }

  /**
   * 请求参数写到目标Buffer中
   * @param request 请求request实体
   * @param destBuffer  目标存储Buffer
   * @return 请求
   * @throws IOException
   */
  protected Request requestBodyWriteTo(Request request, Buffer destBuffer) throws IOException {

    MediaType contentType = request.body().contentType();

    // Only multipart types, such as multipart/form-data, are registered in the log-buffer list.
    boolean multipart = contentType != null && "multipart".equals(contentType.type());

    if (multipart) {
      CACHE_LOG_BUFFER_LIST.add(destBuffer);
    }

    try {
      request.body().writeTo(destBuffer);
    } finally {
      if (multipart) {
        // Removal is in finally, so the buffer leaves the list even when writeTo throws.
        CACHE_LOG_BUFFER_LIST.remove(destBuffer);
      }
    }

    return request;
  }

  /**
   * True while requestBodyWriteTo is writing a multipart body into that sink. A body's writeTo can
   * use this to tell a logging write from the real upload.
   */
  public static boolean isLogBuffer(BufferedSink bufferedSink) {
    return CACHE_LOG_BUFFER_LIST.contains(bufferedSink);
  }

  /**
   * 是否是明文
   *
   * @param buffer 数据缓存源
   * @return true-是明文；false-其他| 是压缩格式
   */
  static boolean isPlaintext(Buffer buffer) {
    try {
      Buffer prefix = new Buffer();
      //最多取前64个字节
      long byteCount = buffer.size() < 64 ? buffer.size() : 64;
      buffer.copyTo(prefix, 0, byteCount);
      //最多检查16个字符
      for (int i = 0; i < 16; i++) {
        // An empty body ends the loop at once and counts as plain text.
        if (prefix.exhausted()) {
          break;
        }
        // 通常这只消耗1至4个byte
        int codePoint = prefix.readUtf8CodePoint();
        // Tab, newline and carriage return pass as whitespace; a NUL or other control code point
        // marks the body as binary.
        if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
          return false;
        }
      }
      return true;
    } catch (EOFException e) {
      // Sixteen code points of at most 4 bytes fit in 64 bytes, so this only happens when the body
      // itself ends mid-sequence.
      return false; // Truncated UTF-8 sequence.
    }
  }

  /**
   * 返回是否是压缩的参数格式
   * @param headers
   * @return
   */
  private boolean bodyEncoded(Headers headers) {
    String contentEncoding = headers.get("Content-Encoding");
    // Example: "deflate" or "br" count as encoded, while a missing header or "identity" does not.
    return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
  }

  /**
   * 是否为gzip格式
   *
   * @param headers 请求参数
   * @return
   */
  private boolean isGzip(Headers headers) {

    String contentEncoding = headers.get("Content-Encoding");

    // Only "gzip", in any case, qualifies; "deflate" returns false, so such bodies are not
    // decoded.
    return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");
  }
  //endregion
}
