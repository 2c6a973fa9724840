// Stands in for the ad SDK's servers (the mediation platform's config, strategy, bidding and log services, and the
// tracking and bid-notice endpoints), which are not rebuilt here: a small HTTP server on 127.0.0.1 (ephemeral port).
// GET /config answers an SdkConfigResponse whose endpoints point back at this server; POST /strategy answers the
// WaterfallResponse for the placement asked, built from <dir>/<placementId>.json; POST /bidding answers the bidding
// stage from the same file and the bids the request carries; every request is kept for tests to read.
// The file format: README.md, "Stand-ins (stubs/)".
package com.velrilio.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.czhj.sdk.common.models.HeaderBidding;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.squareup.wire.Message;
import com.velrilio.sdk.models.BidResponse;
import com.velrilio.sdk.models.ChannelStrategy;
import com.velrilio.sdk.models.CommonEndpointsConfig;
import com.velrilio.sdk.models.Common;
import com.velrilio.sdk.models.SdkConfig;
import com.velrilio.sdk.models.SdkConfigResponse;
import com.velrilio.sdk.models.Waterfall;
import com.velrilio.sdk.models.WaterfallRequest;
import com.velrilio.sdk.models.WaterfallResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /**
     * One request the server received.
     */
    public static final class Received {
        public final String path;
        public final String query;
        public final byte[] body;

        Received(String path, String query, byte[] body) {
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        /**
         * The query's parameters, decoded.
         */
        public Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            return params;
        }
    }

    private final File dir;
    private final HttpServer http;
    private final List<Received> received = new ArrayList<>();

    private StandInServer(File dir) throws IOException {
        this.dir = dir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server serving the waterfall files (and sdk_config.json) of stubs/waterfalls.
     */
    public static StandInServer start() throws IOException {
        return new StandInServer(new File("stubs/waterfalls"));
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * The address for SdkConfigManager's custom config URL.
     */
    public String getConfigUrl() {
        return getBaseUrl() + "/config";
    }

    /**
     * The requests received on a path (e.g. "/log", "/track", "/notice/win"), in arrival order.
     */
    public synchronized List<Received> getReceived(String path) {
        List<Received> list = new ArrayList<>();
        for (Received request : received) {
            if (request.path.equals(path)) {
                list.add(request);
            }
        }
        return list;
    }

    /**
     * The points of every log request received, in arrival order.
     */
    public List<JSONObject> getPoints() {
        List<JSONObject> points = new ArrayList<>();
        for (Received request : getReceived("/log")) {
            JSONArray array = JSON.parseArray(new String(request.body, StandardCharsets.UTF_8));
            for (int i = 0; i < array.size(); i++) {
                points.add(array.getJSONObject(i));
            }
        }
        return points;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer = new byte[0];
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                received.add(new Received(path, exchange.getRequestURI().getRawQuery(), body));
            }
            if (path.equals("/config")) {
                answer = configResponse().encode();
            } else if (path.equals("/strategy")) {
                answer = strategyResponse(WaterfallRequest.ADAPTER.decode(body), false).encode();
            } else if (path.equals("/bidding")) {
                answer = strategyResponse(WaterfallRequest.ADAPTER.decode(body), true).encode();
            } else if (!path.equals("/log") && !path.equals("/track") && !path.startsWith("/notice/")) {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private SdkConfigResponse configResponse() throws Exception {
        File file = new File(dir, "sdk_config.json");
        SdkConfig config = file.exists() ? (SdkConfig) fromJson(SdkConfig.class, readJson(file)) : new SdkConfig.Builder().build();
        Common common = config.common_config != null ? config.common_config : new Common.Builder().build();
        CommonEndpointsConfig endpoints = new CommonEndpointsConfig.Builder()
                .log(getBaseUrl() + "/log").strategy(getBaseUrl() + "/strategy").bidding_url(getBaseUrl() + "/bidding").build();
        config = config.newBuilder().common_config(common.newBuilder().endpoints(endpoints).build()).build();
        return new SdkConfigResponse.Builder().code(0).error_message("").config(config).build();
    }

    private WaterfallResponse strategyResponse(WaterfallRequest request, boolean bidding) throws Exception {
        File file = new File(dir, request.placement_id + ".json");
        if (!file.exists()) {
            return new WaterfallResponse.Builder().code(1).error_message("no waterfall for placement " + request.placement_id)
                    .sign("").build();
        }
        JSONObject json = readJson(file);
        // server bidding prices are the server's own: they are not part of the waterfall sent
        List<String> serverBids = new ArrayList<>();
        JSONArray sources = json.getJSONArray("strategy");
        for (int i = 0; sources != null && i < sources.size(); i++) {
            serverBids.add((String) sources.getJSONObject(i).remove("bid_price"));
        }
        Waterfall waterfall = (Waterfall) fromJson(Waterfall.class, json);
        Waterfall.Builder builder = waterfall.newBuilder().placement_id(request.placement_id);
        if (!json.containsKey("ad_type") && request.ad_type != null) {
            builder.ad_type(request.ad_type);
        }
        if (bidding) {
            builder.strategy(auction(waterfall.strategy, serverBids, request));
        }
        return new WaterfallResponse.Builder().code(0).error_message("").uid(request.uid).sign(sha1(Files.readAllBytes(file.toPath())))
                .waterfall(builder.build()).build();
    }

    /**
     * The bidding stage: a client-bidding source keeps its place only with a price in the request, a server-bidding
     * source only when the file gives it a bid_price; each bid is the source's ecpm and brings its bid response with
     * win and loss notice URLs on this server. The sources come back in order of price, highest first.
     */
    private List<ChannelStrategy> auction(List<ChannelStrategy> sources, List<String> serverBids, WaterfallRequest request) {
        List<ChannelStrategy> result = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            ChannelStrategy source = sources.get(i);
            if (source.hb != 1) {
                result.add(source);
                continue;
            }
            HeaderBidding bid = null;
            for (HeaderBidding hb : request.header_bidding) {
                if (hb.channel_id != null && hb.channel_id == source.channel_id && source.placement_id.equals(hb.p_id)) {
                    bid = hb;
                }
            }
            String price = source.bid_type == 1 ? (bid != null ? bid.options.get("price") : null) : (bid != null ? serverBids.get(i) : null);
            if (price == null) {
                continue;
            }
            String bidId = request.load_id + "-" + source.channel_id + "-" + source.placement_id;
            String notice = getBaseUrl() + "/notice/%s?placement=" + encode(request.placement_id) + "&source=" + encode(source.placement_id)
                    + "&bid_id=" + encode(bidId);
            BidResponse response = new BidResponse.Builder().bid_id(bidId).price(price).currency(source.currency)
                    .win_notice_url(String.format(notice, "win") + "&price=" + encode(price))
                    .loss_notice_url(String.format(notice, "loss") + "&win_price=__AUCTION_PRICE__").build();
            result.add(source.newBuilder().ecpm(price).hb_response(response).build());
        }
        Collections.sort(result, new Comparator<ChannelStrategy>() {
            @Override
            public int compare(ChannelStrategy a, ChannelStrategy b) {
                return Double.compare(price(b.ecpm), price(a.ecpm));
            }
        });
        return result;
    }

    private static double price(String ecpm) {
        try {
            return Double.parseDouble(ecpm);
        } catch (Exception e) {
            return 0;
        }
    }

    private JSONObject readJson(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return JSON.parseObject(text.replace("{server}", getBaseUrl()));
    }

    /**
     * Builds a Wire message from a JSON object whose keys are the message's proto field names.
     */
    private static Message<?, ?> fromJson(Class<?> messageClass, JSONObject json) throws Exception {
        Object builder = Class.forName(messageClass.getName() + "$Builder").getConstructor().newInstance();
        for (String key : json.keySet()) {
            Field field;
            try {
                field = builder.getClass().getField(key);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("unknown field " + key + " of " + messageClass.getSimpleName());
            }
            field.set(builder, value(field.getGenericType(), json.get(key)));
        }
        return (Message<?, ?>) builder.getClass().getMethod("build").invoke(builder);
    }

    private static Object value(Type type, Object json) throws Exception {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Type[] args = parameterized.getActualTypeArguments();
            if (parameterized.getRawType() == List.class) {
                List<Object> list = new ArrayList<>();
                for (Object item : (JSONArray) json) {
                    list.add(value(args[0], item));
                }
                return list;
            }
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((JSONObject) json).entrySet()) {
                map.put(entry.getKey(), value(args[1], entry.getValue()));
            }
            return map;
        }
        Class<?> cls = (Class<?>) type;
        if (Message.class.isAssignableFrom(cls)) {
            return fromJson(cls, (JSONObject) json);
        }
        if (cls == String.class) {
            return String.valueOf(json);
        }
        if (cls == int.class || cls == Integer.class) {
            return ((Number) json).intValue();
        }
        if (cls == float.class || cls == Float.class) {
            return ((Number) json).floatValue();
        }
        if (cls == double.class || cls == Double.class) {
            return ((Number) json).doubleValue();
        }
        if (cls == boolean.class || cls == Boolean.class) {
            return (Boolean) json;
        }
        throw new IllegalArgumentException("unsupported field type " + cls);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
