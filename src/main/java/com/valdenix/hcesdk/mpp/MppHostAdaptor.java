package com.valdenix.hcesdk.mpp;

import com.google.gson.Gson;
import com.valdenix.hcesdk.api.service.ConfigService;
import com.valdenix.hcesdk.mpp.comm.message.MPPLoginRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPLoginResponse;
import com.valdenix.hcesdk.mpp.comm.message.MPPSecureRequest;
import com.valdenix.hcesdk.mpp.comm.message.MPPSecureResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The MPP over HTTP: each request is POSTed as JSON to the URL of the setting mpp.url.
 */
public class MppHostAdaptor {
    private static final MppHostAdaptor instance = new MppHostAdaptor();

    public interface Service {
        MPPLoginResponse requestApplicationLogin(MPPLoginRequest request) throws IOException;

        MPPSecureResponse requestSecureMessage(MPPSecureRequest request) throws IOException;
    }

    private final Service service = new Service() {
        @Override
        public MPPLoginResponse requestApplicationLogin(MPPLoginRequest request) throws IOException {
            return post("login", request, MPPLoginResponse.class);
        }

        @Override
        public MPPSecureResponse requestSecureMessage(MPPSecureRequest request) throws IOException {
            return post("secure", request, MPPSecureResponse.class);
        }
    };

    public static MppHostAdaptor getMppHostAdaptor() {
        return instance;
    }

    public Service getService() {
        return service;
    }

    private static <T> T post(String path, Object body, Class<T> responseClass) throws IOException {
        Gson gson = new Gson();
        HttpURLConnection connection = (HttpURLConnection) new URL(ConfigService.getInstance().get("mpp.url") + path)
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("MPP answered HTTP " + connection.getResponseCode());
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(in, responseClass);
            }
        } finally {
            connection.disconnect();
        }
    }
}
