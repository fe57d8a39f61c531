package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sharing services of the stand-in. The vendor's own: the share texts, the third-party login
 * (each user registered once) and the weibo share server (login, upload, submit). The social
 * platforms' APIs (Sina, Renren, Tencent Weibo, QQ Zone) are sign-in services, stood in for plainly:
 * their login pages send the browser on to the app's redirect with a token they issue, and their
 * user, post and follow calls accept only such tokens, and QQ's only with the app that logged in. Posts and follows are stored.
 */
final class Sharing {

    /** The share server's signing key, as the client signs. */
    private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

    private static final Set<String> TOKENS = new HashSet<String>();
    private static final Map<String, Integer> USERS = new HashMap<String, Integer>();
    private static final Map<String, String> RESOURCES = new HashMap<String, String>();
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1000);

    private Sharing() {
    }

    static void register() {
        StandIn.route("share.example", "/api/open/share/get.htm", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                StandIn.record("share-texts", "fetched");
                return StandIn.json(new JSONObject().put("success", true).put("data", new JSONArray(StandIn.data("share-texts.json"))));
            }
        });
        StandIn.route("auth.sample-host.example", "/api/third/login.htm", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                return StandIn.json(thirdPartyLogin(request));
            }
        });
        registerWeiboServer();
        registerPlatforms();
    }

    private static synchronized JSONObject thirdPartyLogin(StandIn.Request request) throws Exception {
        String party = request.param("thirdParty");
        String openId = request.param("openId");
        if (empty(party) || empty(openId)) {
            return new JSONObject().put("success", false).put("message", "thirdParty and openId are needed");
        }
        Integer userId = USERS.get(party + ":" + openId);
        if (userId == null) {
            userId = SEQUENCE.incrementAndGet();
            USERS.put(party + ":" + openId, userId);
            StandIn.record("third-users", party + " " + openId + " " + userId);
        }
        JSONObject account = new JSONObject();
        account.put("accessToken", issue("vendor"));
        account.put("userId", userId);
        for (String key : new String[] { "avatar", "nickname", "gender", "birthday", "description", "homePage" }) {
            account.put(key, String.valueOf(request.param(key)));
        }
        account.put("createTime", System.currentTimeMillis());
        return new JSONObject().put("success", true).put("data", account);
    }

    private static void registerWeiboServer() {
        StandIn.route("share.example", "/weibo/login.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (!signed(request)) {
                    return StandIn.json(new JSONObject().put("result", false).put("errcode", 1).put("message", "bad sign"));
                }
                String website = request.param("website");
                if (valid(request.param("token"))) {
                    return StandIn.json(new JSONObject().put("result", true).put("data", website + "：您已授权"));
                }
                JSONObject data = new JSONObject().put("authorize",
                        "http://share.example/weibo/authorize.ashx?website=" + website).put("replace", new JSONObject());
                return StandIn.json(new JSONObject().put("result", true).put("data", data));
            }
        });
        // The login page: it ends on the app's callalin:// address with the account.
        StandIn.route("share.example", "/weibo/authorize.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                return StandIn.Response.redirect("callalin://?token=" + issue("share") + "&nickname=kemu3-fan&website="
                        + request.param("website") + "&uid=" + SEQUENCE.incrementAndGet());
            }
        });
        StandIn.route("share.example", "/weibo/upload.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (!signed(request) || !valid(request.param("token"))) {
                    return StandIn.json(new JSONObject().put("result", false).put("message", "not logged in"));
                }
                String code = String.valueOf(request.param("rescode"));
                byte[] pic = request.files.get("pic");
                synchronized (RESOURCES) {
                    if (pic != null) {
                        if (!code.equals(StandIn.md5(pic))) {
                            return StandIn.json(new JSONObject().put("result", false).put("message", "rescode is not the image's"));
                        }
                        RESOURCES.put(code, "res" + SEQUENCE.incrementAndGet() + " image " + pic.length + " bytes");
                    } else if (code.length() == 0) {
                        RESOURCES.put(code, "res" + SEQUENCE.incrementAndGet() + " text");
                    }
                    String resource = RESOURCES.get(code);
                    return StandIn.json(resource == null ? new JSONObject().put("result", false).put("message", "image needed")
                            : new JSONObject().put("result", true).put("data", resource.split(" ")[0]));
                }
            }
        });
        StandIn.route("share.example", "/weibo/submit.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                String resource = request.param("resource");
                String stored = null;
                synchronized (RESOURCES) {
                    for (String value : RESOURCES.values()) {
                        if (value.startsWith(resource + " ")) {
                            stored = value;
                        }
                    }
                }
                if (!signed(request) || !valid(request.param("token")) || stored == null) {
                    return StandIn.json(new JSONObject().put("result", false));
                }
                StandIn.record("weibo-submit", request.param("message") + " | " + stored);
                return StandIn.json(new JSONObject().put("result", true));
            }
        });
    }

    private static void registerPlatforms() {
        StandIn.route("api.weibo.com", "/oauth2/authorize", login("&uid=1001"));
        StandIn.route("graph.renren.com", "/oauth/authorize", login(""));
        StandIn.route("open.t.qq.com", "/cgi-bin/oauth2/authorize", login("&openid=QQ3001"));
        StandIn.route("graph.qq.com", "/oauth2.0/authorize", login(""));

        StandIn.route("api.weibo.com", "/2/", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (!valid(request.param("access_token"))) {
                    return StandIn.json(new JSONObject().put("error", "invalid_access_token").put("error_code", 21332));
                }
                String api = request.path.substring("/2/".length());
                if ("users/show.json".equals(api)) {
                    return StandIn.json(new JSONObject().put("id", request.param("uid")).put("name", "新浪学员"));
                } else if ("account/end_session.json".equals(api)) {
                    revoke(request.param("access_token"));
                    return StandIn.json(new JSONObject().put("result", true));
                } else if ("friendships/create.json".equals(api)) {
                    StandIn.record("platform-follow", "sina " + request.param("uid"));
                    return StandIn.json(new JSONObject().put("id", request.param("uid")));
                }
                // Any other call under /2/ is recorded as a post, unlike Weibo, which answers an
                // unknown API with an error.
                return post("sina", request, request.param("status"), request.files.get("pic"));
            }
        });
        StandIn.route("api.renren.com", "/restserver.do", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (!valid(request.param("access_token"))) {
                    return StandIn.json(new JSONObject().put("error_code", 2002).put("error_msg", "invalid access_token"));
                }
                String method = String.valueOf(request.param("method"));
                if ("users.getLoggedInUser".equals(method)) {
                    return StandIn.json(new JSONObject().put("uid", 2001));
                } else if ("users.getProfileInfo".equals(method)) {
                    return StandIn.json(new JSONObject().put("uid", 2001).put("name", "人人学员"));
                } else if ("photos.upload".equals(method)) {
                    post("renren", request, request.param("caption"), request.files.get("upload"));
                    return StandIn.json(new JSONObject().put("pid", SEQUENCE.incrementAndGet()));
                }
                return StandIn.json(new JSONObject().put("error_code", 3).put("error_msg", "unknown method " + method));
            }
        });
        StandIn.route("open.t.qq.com", "/api/t/", qq("tencent", "t/add", "t/add_pic", "user/info"));
        StandIn.route("open.t.qq.com", "/api/user/", qq("tencent", "t/add", "t/add_pic", "user/info"));
        StandIn.route("open.t.qq.com", "/api/friends/", qq("tencent", "t/add", "t/add_pic", "user/info"));
        StandIn.route("graph.qq.com", "/t/", qq("qzone", "t/add_t", "t/add_pic_t", "user/get_user_info"));
        StandIn.route("graph.qq.com", "/user/", qq("qzone", "t/add_t", "t/add_pic_t", "user/get_user_info"));
        StandIn.route("graph.qq.com", "/oauth2.0/me", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (!valid(request.param("access_token"))) {
                    return StandIn.text(200, "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );");
                }
                // This stub always gives an empty client_id and one fixed openid, whatever the
                // token. QQ's answer names the app and the user the token was issued to.
                return StandIn.text(200, "callback( {\"client_id\":\"\",\"openid\":\"QZ4001\"} );");
            }
        });
    }

    /** A platform's login page: on to redirect_uri with a new token in the fragment. */
    private static StandIn.Service login(final String extra) {
        return new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                // This always puts a token in the fragment, whatever response_type asks for, and
                // drops any state sent. OAuth 2.0 gives a code in the query for response_type=code
                // and returns state unchanged.
                return StandIn.Response.redirect(request.param("redirect_uri") + "#access_token=" + issue(request.host + ":" + request.param("client_id"))
                        + "&expires_in=86400" + extra);
            }
        };
    }

    /** The QQ APIs: "ret" 0 when done; the path after the host's prefix names the call. */
    private static StandIn.Service qq(final String platform, final String add, final String addPic, final String info) {
        return new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                String token = request.param("access_token");
                if (!valid(token) || !token.startsWith(request.host + ":" + request.param("oauth_consumer_key") + "-")) {
                    return StandIn.json(new JSONObject().put("ret", 3).put("msg", "invalid access_token"));
                }
                String api = request.path.startsWith("/api/") ? request.path.substring(5) : request.path.substring(1);
                if (api.equals(info)) {
                    return StandIn.json(new JSONObject().put("ret", 0).put("nickname", "QQ空间学员")
                            .put("data", new JSONObject().put("nick", "腾讯学员")));
                } else if (api.equals(add) || api.equals(addPic)) {
                    post(platform, request, request.param("content"), request.files.get("pic"));
                    return StandIn.json(new JSONObject().put("ret", 0).put("msg", "ok"));
                } else if ("friends/add".equals(api)) {
                    StandIn.record("platform-follow", platform + " " + request.param("name"));
                    return StandIn.json(new JSONObject().put("ret", 0).put("msg", "ok"));
                }
                return StandIn.json(new JSONObject().put("ret", 4).put("msg", "unknown api " + api));
            }
        };
    }

    private static StandIn.Response post(String platform, StandIn.Request request, String text, byte[] image) throws Exception {
        StandIn.record("platform-post", platform + " " + text + (image == null || image.length == 0 ? "" : " +image " + image.length));
        return StandIn.json(new JSONObject().put("id", SEQUENCE.incrementAndGet()).put("text", String.valueOf(text)));
    }

    private static synchronized String issue(String who) {
        String token = who + "-" + SEQUENCE.incrementAndGet();
        // Tokens stay valid until revoked, so expires_in=86400 is never enforced. The platforms'
        // tokens lapse after the lifetime they state.
        TOKENS.add(token);
        return token;
    }

    private static synchronized boolean valid(String token) {
        return token != null && TOKENS.contains(token);
    }

    private static synchronized void revoke(String token) {
        TOKENS.remove(token);
    }

    /** The sign is the MD5 of the query before "&sign=" and the key. */
    private static boolean signed(StandIn.Request request) throws Exception {
        String query = String.valueOf(request.query);
        int at = query.lastIndexOf("&sign=");
        return at > 0 && query.substring(at + 6).equals(StandIn.md5((query.substring(0, at) + SIGN_KEY).getBytes("UTF-8")));
    }

    private static boolean empty(String text) {
        return text == null || text.length() == 0;
    }
}
