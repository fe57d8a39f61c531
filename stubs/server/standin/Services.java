package standin;

import org.json.JSONObject;

/**
 * The services of the stand-in server, each doing the work of the server it stands for, from the
 * data files in stubs/data.
 */
final class Services {

    private Services() {
    }

    static void register() {
        // Ad pages (start-up, interstitial, exit, gift box, the advert SDK): a plain page that
        // answers; the ad services themselves are not rebuilt.
        StandIn.Service adPage = new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                return new StandIn.Response(200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><body>ad</body></html>".getBytes("UTF-8"));
            }
        };
        for (String page : new String[] { "/product/startup/", "/product/chaping/", "/product/exitad/" }) {
            StandIn.route("applet.example", page, adPage);
        }
        StandIn.route("app.giftbox.example", "/product/box/", adPage);
        StandIn.route("static.kakamobi.com", "/asserts/javascript/advert-sdk/v1/", adPage);
        // Ad click counters: each count is stored.
        StandIn.route("click.vendor.example", "/tickcount/", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                StandIn.record("tickcount", request.path);
                return StandIn.text(200, "ok");
            }
        });
        Notices.register();
        Updates.register();
        Sharing.register();
        Lookups.register();
        // Call reports: each is stored; "ok" tells the client it may forget it.
        StandIn.route("call-service.example", "/callphone.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (request.param("phone") == null) {
                    return StandIn.text(200, "no phone");
                }
                StandIn.record("callphone", new JSONObject(request.params).toString());
                return StandIn.text(200, "ok");
            }
        });
        // Hotline numbers: those of stubs/data/phones.txt ("event,number") for the events asked.
        StandIn.route("phone-gateway.example", "/gateway", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                java.util.List<String> events = java.util.Arrays.asList(String.valueOf(request.param("event")).split(","));
                org.json.JSONArray data = new org.json.JSONArray();
                for (String line : StandIn.data("phones.txt").split("\n")) {
                    String[] phone = line.trim().split(",");
                    if (phone.length == 2 && events.contains(phone[0])) {
                        data.put(new JSONObject().put("event", phone[0]).put("number", phone[1]));
                    }
                }
                return StandIn.json(new JSONObject().put("result", true).put("data", data));
            }
        });
        // Crash reports: each is stored; the answer is {"result":true}, or error-answer.json when a
        // test wrote one.
        StandIn.route("error.vendor.example", "/submit", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (StandIn.dataFile("error-answer.json").exists()) {
                    return StandIn.json(StandIn.data("error-answer.json"));
                }
                new JSONObject(request.bodyText());
                StandIn.record("error", request.bodyText());
                return StandIn.json(new JSONObject().put("result", true));
            }
        });
        // Feedback: a message with its contact is stored.
        StandIn.route("feedback.vendor.example", "/api/open/feedback/save.htm", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                if (!"POST".equals(request.method) || request.param("content") == null) {
                    return StandIn.json(new JSONObject().put("success", false).put("message", "no content"));
                }
                StandIn.record("feedback", new JSONObject(request.params).toString());
                return StandIn.json(new JSONObject().put("success", true));
            }
        });
        // Files for download (web packages, message packages): stubs/data/files/<name>.
        StandIn.route("webupdate.service.example", "/files/", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                java.io.File file = StandIn.dataFile("files/" + request.path.substring("/files/".length()));
                return file.exists() ? new StandIn.Response(200, "application/octet-stream", StandIn.readFile(file))
                        : StandIn.text(404, "no such file");
            }
        });
        // The vendor's configuration server: the stored configuration of this app.
        StandIn.route("config.appvendor.example", "/api/open/config/check.htm", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                JSONObject answer = new JSONObject();
                answer.put("result", true);
                answer.put("data", new JSONObject(StandIn.data("config.json")));
                return StandIn.json(answer);
            }
        });
        // The city lookup: the city of the table nearest to the point, if one is near enough.
        StandIn.route("api.locate.example", "/ip.ashx", new StandIn.Service() {
            @Override
            public StandIn.Response handle(StandIn.Request request) throws Exception {
                return StandIn.json(Cities.locate(request.param("lat"), request.param("lng")));
            }
        });
    }
}
