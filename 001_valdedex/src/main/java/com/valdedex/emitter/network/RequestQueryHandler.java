/*
 * Runs Requests one after another on a single background thread, all through one HttpClient made
 * with R1PushConfig's user agent and timeouts. The platform keeps older copies of some
 * org.apache.http.conn.ssl classes that httpclient's own TLS socket factory cannot load with, so
 * https connections are layered by the platform's default SSLSocketFactory, with the host name
 * checked during the handshake.
 */
package com.valdedex.emitter.network;

import android.content.Context;

import com.valdedex.emitter.push.R1PushConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class RequestQueryHandler {
    private static RequestQueryHandler requestHandler = new RequestQueryHandler();
    private Executor executor = Executors.newSingleThreadExecutor();
    private HttpClient httpClient = HttpClientBuilder.create()
            .setUserAgent(R1PushConfig.USER_AGENT)
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(R1PushConfig.CONNECT_TIMEOUT)
                    .setSocketTimeout(R1PushConfig.READ_TIMEOUT)
                    .build())
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new TlsSocketFactory())
                    .build()))
            .build();

    public static RequestQueryHandler getRequestHandler() {
        return requestHandler;
    }

    public void send(Context context, final Request request, OnRequestFinishListener listener) {
        request.setOnRequestFinishListener(listener);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                request.execute(httpClient);
            }
        });
    }

    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            socket.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
