// native-lib: the app's indoor route engine, called through JNI by
// com.calleren.activities.MainActivity.
//
// The map (MapFloorBeacon shape: {"Status","Message","Data":[floor...]}) is turned into a graph:
//  - every "X,Y[,QuickLinkID]" entry of a floor's "Points" is a node (same floor + same X,Y = one node);
//  - every edge {"StartPoint":"X,Y","EndPoint":"X,Y"} joins two points of its floor, costing their distance;
//  - points of different floors sharing a QuickLinkID (lifts, stairs) are joined at no cost.
// Routes are found with Dijkstra. One map is loaded at a time, shared by all API keys.

#include <jni.h>
#include <nlohmann/json.hpp>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <fstream>
#include <functional>
#include <limits>
#include <locale>
#include <map>
#include <memory>
#include <mutex>
#include <queue>
#include <sstream>
#include <string>
#include <tuple>
#include <vector>

using json = nlohmann::ordered_json;  // keeps the caller's key order

namespace {

struct Node {
    int floor;
    double x, y;
};

struct Graph {
    json doc;                                                // the map as given
    std::vector<Node> nodes;
    std::vector<std::vector<std::pair<int, double>>> adj;    // node -> (neighbour, cost)
    std::map<std::string, std::vector<int>> quickLinks;      // QuickLinkID -> nodes
    std::map<int, std::vector<int>> floors;                  // FloorId -> nodes
};

std::mutex g_mutex;                     // guards the three globals below and the cache files
std::shared_ptr<const Graph> g_graph;   // the loaded map, replaced as a whole
std::string g_filesDir;                 // last files folder seen, used if a lookup fails

// ---- small parsing helpers ----

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t\r\n"), e = s.find_last_not_of(" \t\r\n");
    return b == std::string::npos ? "" : s.substr(b, e - b + 1);
}

// Parses a whole string as a finite number, independent of the C locale.
bool toDouble(const std::string& text, double& out) {
    std::istringstream in(trim(text));
    in.imbue(std::locale::classic());
    in >> out;
    return !in.fail() && in.eof() && std::isfinite(out);
}

// FloorId may be a JSON integer, an integral float or a numeric string.
bool toInt(const json& v, int& out) {
    double d;
    if (v.is_number()) d = v.get<double>();
    else if (!v.is_string() || !toDouble(v.get<std::string>(), d)) return false;
    if (d != std::floor(d) || d < INT32_MIN || d > INT32_MAX) return false;
    out = static_cast<int>(d);
    return true;
}

// Splits "X,Y" or "X,Y,QuickLinkID"; false when X or Y is not a number.
bool parsePoint(const std::string& token, double& x, double& y, std::string& quickLink) {
    std::vector<std::string> parts;
    std::stringstream ss(token);
    for (std::string p; std::getline(ss, p, ',');) parts.push_back(p);
    if (parts.size() < 2 || !toDouble(parts[0], x) || !toDouble(parts[1], y)) return false;
    quickLink = parts.size() > 2 ? trim(parts[2]) : "";
    return true;
}

// ---- building the graph ----

// Returns nullptr when the JSON is not a map (an object with a "Data" array).
std::shared_ptr<Graph> buildGraph(json doc) {
    if (doc.is_string()) doc = json::parse(doc.get<std::string>());  // map sent as JSON text in a string
    if (!doc.is_object() || !doc.contains("Data") || !doc["Data"].is_array()) return nullptr;

    auto g = std::make_shared<Graph>();
    std::map<std::tuple<int, double, double>, int> index;  // (floor, x, y) -> node
    auto addEdge = [&](int a, int b, double cost) {
        if (a == b) return;
        g->adj[a].push_back({b, cost});
        g->adj[b].push_back({a, cost});
    };

    // Points first, so edges may use points listed in any entry of the same floor.
    for (const auto& floor : doc["Data"]) {
        int fid;
        if (!floor.is_object() || !floor.contains("FloorId") || !toInt(floor["FloorId"], fid)) continue;
        if (!floor.contains("Points") || !floor["Points"].is_string()) continue;
        std::istringstream points(floor["Points"].get<std::string>());
        for (std::string token; points >> token;) {
            double x, y;
            std::string ql;
            if (!parsePoint(token, x, y, ql)) continue;  // skip malformed entries
            auto key = std::make_tuple(fid, x, y);
            auto it = index.find(key);
            int id;
            if (it != index.end()) {
                id = it->second;
            } else {
                id = static_cast<int>(g->nodes.size());
                index[key] = id;
                g->nodes.push_back({fid, x, y});
                g->adj.emplace_back();
                g->floors[fid].push_back(id);
            }
            if (ql.empty()) continue;
            auto& links = g->quickLinks[ql];
            if (std::find(links.begin(), links.end(), id) == links.end()) links.push_back(id);
        }
    }

    // Edges: both ends must be points of the edge's floor, otherwise the edge is ignored.
    for (const auto& floor : doc["Data"]) {
        int fid;
        if (!floor.is_object() || !floor.contains("FloorId") || !toInt(floor["FloorId"], fid)) continue;
        if (!floor.contains("Edges") || !floor["Edges"].is_array()) continue;
        for (const auto& e : floor["Edges"]) {
            if (!e.is_object() || !e.contains("StartPoint") || !e.contains("EndPoint")) continue;
            if (!e["StartPoint"].is_string() || !e["EndPoint"].is_string()) continue;
            double x1, y1, x2, y2;
            std::string unused;
            if (!parsePoint(e["StartPoint"].get<std::string>(), x1, y1, unused) ||
                !parsePoint(e["EndPoint"].get<std::string>(), x2, y2, unused)) continue;
            auto a = index.find(std::make_tuple(fid, x1, y1));
            auto b = index.find(std::make_tuple(fid, x2, y2));
            if (a != index.end() && b != index.end()) addEdge(a->second, b->second, std::hypot(x2 - x1, y2 - y1));
        }
    }

    // Quick links join their points on different floors at no cost.
    for (const auto& entry : g->quickLinks) {
        const auto& ids = entry.second;
        for (size_t i = 0; i < ids.size(); ++i)
            for (size_t j = i + 1; j < ids.size(); ++j)
                if (g->nodes[ids[i]].floor != g->nodes[ids[j]].floor) addEdge(ids[i], ids[j], 0.0);
    }

    g->doc = std::move(doc);
    return g;
}

// ---- routing ----

std::string failed(const std::string& message) {
    json r;
    r["Status"] = "Failed";
    r["Message"] = message;
    return r.dump();
}

// The points a quick link stands on.
bool resolveQuickLink(const Graph& g, const std::string& ql, std::vector<int>& out, std::string& error) {
    auto it = g.quickLinks.find(ql);
    if (ql.empty() || it == g.quickLinks.end()) {
        error = "Unknown quick link: " + ql;
        return false;
    }
    out = it->second;
    return true;
}

// The point of a floor nearest to (x, y); the first listed wins a tie.
bool resolvePosition(const Graph& g, int floor, double x, double y, std::vector<int>& out, std::string& error) {
    if (!std::isfinite(x) || !std::isfinite(y)) {
        error = "Invalid position";
        return false;
    }
    auto it = g.floors.find(floor);
    if (it == g.floors.end()) {
        error = "Unknown floor: " + std::to_string(floor);
        return false;
    }
    int best = -1;
    double bestDist = 0;
    for (int id : it->second) {
        double d = std::hypot(g.nodes[id].x - x, g.nodes[id].y - y);
        if (best < 0 || d < bestDist) best = id, bestDist = d;
    }
    out = {best};
    return true;
}

// Dijkstra from all sources to the nearest target; answers the route as JSON.
std::string route(const Graph& g, const std::vector<int>& sources, const std::vector<int>& targets) {
    const double inf = std::numeric_limits<double>::infinity();
    std::vector<double> dist(g.nodes.size(), inf);
    std::vector<int> prev(g.nodes.size(), -1);
    std::vector<char> isTarget(g.nodes.size(), 0);
    for (int t : targets) isTarget[t] = 1;

    using Item = std::pair<double, int>;
    std::priority_queue<Item, std::vector<Item>, std::greater<Item>> queue;
    for (int s : sources) {
        dist[s] = 0;
        queue.push({0.0, s});
    }
    while (!queue.empty()) {
        auto [d, u] = queue.top();
        queue.pop();
        if (d > dist[u]) continue;
        if (isTarget[u]) {  // first target settled is the nearest one
            std::vector<int> path;
            for (int v = u; v != -1; v = prev[v]) path.push_back(v);
            json r;
            r["Status"] = "Success";
            r["Distance"] = d;
            r["Path"] = json::array();
            for (auto it = path.rbegin(); it != path.rend(); ++it) {
                const Node& n = g.nodes[*it];
                r["Path"].push_back({{"FloorId", n.floor}, {"X", n.x}, {"Y", n.y}});
            }
            return r.dump();
        }
        for (const auto& [v, cost] : g.adj[u]) {
            if (d + cost < dist[v]) {
                dist[v] = d + cost;
                prev[v] = u;
                queue.push({dist[v], v});
            }
        }
    }
    return failed("No path found");
}

using Resolver = std::function<bool(const Graph&, std::vector<int>&, std::string&)>;

// Resolves both ends against the loaded map and routes between them.
std::string calculate(const Resolver& from, const Resolver& to) {
    std::shared_ptr<const Graph> g;
    {
        std::lock_guard<std::mutex> lock(g_mutex);
        g = g_graph;
    }
    if (!g) return failed("No map loaded");
    std::vector<int> sources, targets;
    std::string error;
    if (!from(*g, sources, error) || !to(*g, targets, error)) return failed(error);
    return route(*g, sources, targets);
}

Resolver quickLink(const std::string& ql) {
    return [ql](const Graph& g, std::vector<int>& out, std::string& e) { return resolveQuickLink(g, ql, out, e); };
}

Resolver position(int floor, double x, double y) {
    return [=](const Graph& g, std::vector<int>& out, std::string& e) { return resolvePosition(g, floor, x, y, out, e); };
}

// ---- JNI helpers ----

// Java strings are UTF-16; convert by hand (JNI's "UTF" is modified UTF-8, which JSON parsers reject).
std::string fromJava(JNIEnv* env, jstring s) {
    if (!s) return "";
    jsize len = env->GetStringLength(s);
    const jchar* c = env->GetStringChars(s, nullptr);
    if (!c) return "";
    std::string out;
    out.reserve(len);
    for (jsize i = 0; i < len; ++i) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < len && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        else if (cp >= 0xD800 && cp <= 0xDFFF)
            cp = 0xFFFD;  // lone surrogate
        if (cp < 0x80) {
            out += static_cast<char>(cp);
        } else if (cp < 0x800) {
            out += static_cast<char>(0xC0 | (cp >> 6));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += static_cast<char>(0xE0 | (cp >> 12));
            out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        } else {
            out += static_cast<char>(0xF0 | (cp >> 18));
            out += static_cast<char>(0x80 | ((cp >> 12) & 0x3F));
            out += static_cast<char>(0x80 | ((cp >> 6) & 0x3F));
            out += static_cast<char>(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

// Converts valid UTF-8 (as produced by json::dump) to a Java string.
jstring toJava(JNIEnv* env, const std::string& s) {
    std::vector<jchar> out;
    out.reserve(s.size());
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        int extra = b < 0x80 ? 0 : b < 0xE0 ? 1 : b < 0xF0 ? 2 : 3;
        uint32_t cp = extra == 0 ? b : extra == 1 ? (b & 0x1F) : extra == 2 ? (b & 0x0F) : (b & 0x07);
        for (int k = 1; k <= extra && i + k < s.size(); ++k) cp = (cp << 6) | (s[i + k] & 0x3F);
        i += extra + 1;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            out.push_back(static_cast<jchar>(0xD800 + (cp >> 10)));
            out.push_back(static_cast<jchar>(0xDC00 + (cp & 0x3FF)));
        } else {
            out.push_back(static_cast<jchar>(cp));
        }
    }
    return env->NewString(out.data(), static_cast<jsize>(out.size()));
}

// thiz.getFilesDir().getAbsolutePath(); falls back to the last folder seen (or "") on any failure.
std::string filesDir(JNIEnv* env, jobject thiz) {
    std::string dir;
    jclass cls = env->GetObjectClass(thiz);
    jmethodID getFilesDir = cls ? env->GetMethodID(cls, "getFilesDir", "()Ljava/io/File;") : nullptr;
    jobject file = getFilesDir ? env->CallObjectMethod(thiz, getFilesDir) : nullptr;
    if (file && !env->ExceptionCheck()) {
        jclass fileCls = env->GetObjectClass(file);
        jmethodID getPath = env->GetMethodID(fileCls, "getAbsolutePath", "()Ljava/lang/String;");
        jstring path = getPath ? static_cast<jstring>(env->CallObjectMethod(file, getPath)) : nullptr;
        if (path && !env->ExceptionCheck()) dir = fromJava(env, path);
        if (path) env->DeleteLocalRef(path);
        env->DeleteLocalRef(fileCls);
    }
    if (env->ExceptionCheck()) env->ExceptionClear();
    if (file) env->DeleteLocalRef(file);
    if (cls) env->DeleteLocalRef(cls);

    std::lock_guard<std::mutex> lock(g_mutex);
    if (!dir.empty()) g_filesDir = dir;
    return g_filesDir;
}

// <files>/native-lib-map-<key>.json, with the key reduced to [A-Za-z0-9_-]; "" when no folder is known.
std::string cachePath(JNIEnv* env, jobject thiz, const std::string& apiKey) {
    std::string dir = filesDir(env, thiz);
    if (dir.empty()) return "";
    std::string name;
    for (char c : apiKey) name += (std::isalnum(static_cast<unsigned char>(c)) || c == '_' || c == '-') ? c : '_';
    return dir + "/native-lib-map-" + name.substr(0, 200) + ".json";
}

bool readFile(const std::string& path, std::string& out) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::ostringstream ss;
    ss << in.rdbuf();
    out = ss.str();
    return true;
}

// Writes to a temporary file first, so a crash never leaves a half-written cache.
bool writeFile(const std::string& path, const std::string& text) {
    std::string tmp = path + ".tmp";
    {
        std::ofstream out(tmp, std::ios::binary | std::ios::trunc);
        if (!(out << text) || !out.flush()) return false;
    }
    return std::rename(tmp.c_str(), path.c_str()) == 0;
}

// Runs a string-returning call, turning any C++ exception into a Failed answer.
jstring guarded(JNIEnv* env, const std::function<std::string()>& call) {
    std::string result;
    try {
        result = call();
    } catch (...) {
        result = failed("Internal error");
    }
    return toJava(env, result);
}

}  // namespace

// ---- JNI entry points (MainActivity's external funs) ----

extern "C" {

// Non-empty json: parse, load and cache it under the key. Empty/null json: load the key's cache.
JNIEXPORT jboolean JNICALL
Java_com_calleren_activities_MainActivity_initializeCPPLib(JNIEnv* env, jobject thiz, jstring apiKey, jstring cppJsonData) {
    try {
        std::string text = fromJava(env, cppJsonData);
        std::string path = cachePath(env, thiz, fromJava(env, apiKey));
        bool fromCache = text.empty();
        if (fromCache) {
            std::lock_guard<std::mutex> lock(g_mutex);
            if (path.empty() || !readFile(path, text)) return JNI_FALSE;
        }
        auto graph = buildGraph(json::parse(text));
        if (!graph) return JNI_FALSE;
        std::lock_guard<std::mutex> lock(g_mutex);
        if (!fromCache && !path.empty())
            writeFile(path, graph->doc.dump(-1, ' ', false, json::error_handler_t::replace));
        g_graph = graph;
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

// Forgets the loaded map and removes the key's cache file; true when a file was removed.
JNIEXPORT jboolean JNICALL
Java_com_calleren_activities_MainActivity_deleteCPPCache(JNIEnv* env, jobject thiz, jstring apiKey) {
    try {
        std::string path = cachePath(env, thiz, fromJava(env, apiKey));
        std::lock_guard<std::mutex> lock(g_mutex);
        g_graph.reset();
        return !path.empty() && std::remove(path.c_str()) == 0 ? JNI_TRUE : JNI_FALSE;
    } catch (...) {
        return JNI_FALSE;
    }
}

// The loaded map as JSON; without one, a Failed answer with an empty "Data" list.
JNIEXPORT jstring JNICALL
Java_com_calleren_activities_MainActivity_mapFloorBeacon(JNIEnv* env, jobject) {
    return guarded(env, [] {
        std::shared_ptr<const Graph> g;
        {
            std::lock_guard<std::mutex> lock(g_mutex);
            g = g_graph;
        }
        if (g) return g->doc.dump(-1, ' ', false, json::error_handler_t::replace);
        json r;
        r["Status"] = "Failed";
        r["Message"] = "No map loaded";
        r["Data"] = json::array();
        return r.dump();
    });
}

// Quick link to quick link.
JNIEXPORT jstring JNICALL
Java_com_calleren_activities_MainActivity_calculateSPC(JNIEnv* env, jobject, jstring from, jstring to, jstring) {
    return guarded(env, [&] { return calculate(quickLink(fromJava(env, from)), quickLink(fromJava(env, to))); });
}

// Position to quick link.
JNIEXPORT jstring JNICALL
Java_com_calleren_activities_MainActivity_calculateSPCXYF(JNIEnv* env, jobject, jint floorId, jfloat x, jfloat y,
                                                          jstring ql, jstring) {
    return guarded(env, [&] { return calculate(position(floorId, x, y), quickLink(fromJava(env, ql))); });
}

// Quick link to position.
JNIEXPORT jstring JNICALL
Java_com_calleren_activities_MainActivity_calculateSPCQLToXYF(JNIEnv* env, jobject, jstring ql, jint floorId, jfloat x,
                                                              jfloat y, jstring) {
    return guarded(env, [&] { return calculate(quickLink(fromJava(env, ql)), position(floorId, x, y)); });
}

// Position to position.
JNIEXPORT jstring JNICALL
Java_com_calleren_activities_MainActivity_CalculateSPCPtoP(JNIEnv* env, jobject, jint sFloorId, jfloat sx, jfloat sy,
                                                           jint dFloorId, jfloat dx, jfloat dy, jstring) {
    return guarded(env, [&] { return calculate(position(sFloorId, sx, sy), position(dFloorId, dx, dy)); });
}

}  // extern "C"
