// The native library nativ: the models, their JSON, key predicates and the datastore behind the
// Java classes of in.melterex.nativ.
#pragma once

#include <jni.h>
#include <sqlite3.h>

#include <memory>
#include <mutex>
#include <set>
#include <stdexcept>
#include <string>
#include <utility>
#include <vector>

#include <nlohmann/json.hpp>

namespace nativ {

using json = nlohmann::json;

// Field types: G ORMGuid, S String, D java.util.Date, I int, F float.
enum Type { G, S, D, I, F };
struct Field { const char* name; Type type; };
struct ModelDef { const char* name; const Field* fields; int count; };

constexpr Field tagFields[] = {{"pid", G}, {"name", S}};
constexpr Field commentFields[] = {{"pid", G}, {"parent_id", G}, {"dateCreated", D}, {"contents", S}};
constexpr Field tagBridgeFields[] = {{"pid", G}, {"image_id", G}, {"tag_id", G}};
constexpr Field imageFields[] = {{"pid", G}, {"filehash", S}, {"mime", S}, {"uploadedDate", D}, {"ratingsAverage", F}};
constexpr Field uploadMetadataFields[] = {{"pid", G}, {"imageGUID", G}, {"uploadedBy", S}, {"originalExtension", S}};
constexpr Field ratingFields[] = {{"pid", G}, {"image_id", G}, {"rating", I}, {"raterEmail", S}};
constexpr Field staticFields[] = {{"pid", G}, {"lastUpdatedTimestamp", D}, {"mime", S}, {"path", S}, {"SHA1Hash", S}, {"thumb", S}};

// Indexed by model number, which relation ids use too.
enum { TAG, COMMENT, TAG_BRIDGE, IMAGE, UPLOAD_METADATA, RATING, STATIC, MODEL_COUNT };
template <int N> constexpr ModelDef modelDef(const char* name, const Field (&fields)[N]) { return {name, fields, N}; }
constexpr ModelDef models[MODEL_COUNT] = {
	modelDef("Tag", tagFields), modelDef("Comment", commentFields), modelDef("TagBridge", tagBridgeFields),
	modelDef("Image", imageFields), modelDef("UploadMetadata", uploadMetadataFields), modelDef("Rating", ratingFields),
	modelDef("Static", staticFields)};

// Calls f(std::integral_constant<int, M>()) for every model number M.
template <class Fn, int... M> void forEachModel(Fn f, std::integer_sequence<int, M...>) {
	(f(std::integral_constant<int, M>()), ...);
}
template <class Fn> void forEachModel(Fn f) {
	forEachModel(f, std::make_integer_sequence<int, MODEL_COUNT>());
}

// Returns the model number of name, or -1.
int modelIndex(const std::string& name);
// "in/melterex/nativ/" + the model's name.
std::string className(int model);

// INetworkHandler's error codes.
enum { NETWORK_ERROR_OK, NETWORK_ERROR_FAILED_INIT, NETWORK_ERROR_NO_CONNECTION, NETWORK_ERROR_API_MISUSE, NETWORK_ERROR_INTERNAL };

// An error that reaches Java as ORMException, or as onError in a callback.
struct Error : std::runtime_error { using std::runtime_error::runtime_error; };

struct Datastore;

// A model: its values as one JSON object, the fields set through setX since its last save, and
// the datastore it came from.
struct Model {
	int index;
	json values = json::object();
	std::set<std::string> changed;
	std::shared_ptr<Datastore> store;
};

struct Datastore {
	sqlite3* db = nullptr;
	jobject self = nullptr;     // global ref to the Java ORMDatastore
	jobject handler = nullptr;  // global ref to a usable INetworkHandler, or null
	std::string prefix;
	std::string token;
	std::mutex lock;            // guards token, which callbacks set on another thread
	int owners = 1;             // Java ORMDatastores holding it: the first and its parcelled copies
};

// Strings, converted through UTF-16 so that characters outside the BMP survive.
std::string str(JNIEnv* env, jstring s);
jstring jstr(JNIEnv* env, const std::string& s);

// Class lookups, cached as global refs.
jclass cls(JNIEnv* env, const std::string& name);
jlong getHandle(JNIEnv* env, jobject obj, const char* field);
void setHandle(JNIEnv* env, jobject obj, const char* field, jlong value);
void registerNatives(JNIEnv* env, const std::string& className, const std::vector<JNINativeMethod>& methods);

// Logs msg with android.util.Log.e under the logger's tag.
void logError(JNIEnv* env, const std::string& msg);
// Logs msg and throws it as ORMException.
void throwError(JNIEnv* env, const std::string& msg);
void setLogTag(const std::string& tag);

// Runs f, turning an exception into ORMException; returns f's result, or R() after an error.
template <class R, class Fn> R guarded(JNIEnv* env, Fn f) {
	try {
		return f();
	} catch (const std::exception& e) {
		throwError(env, e.what());
		return R();
	}
}

// ORMGuid: text form, conversion from and to Java objects (null for unset), new random text.
std::string guidText(unsigned long long high, unsigned long long low);
bool parseGuid(const std::string& text, unsigned long long& high, unsigned long long& low);
json guidValue(JNIEnv* env, jobject guid);
jobject newGuid(JNIEnv* env, const json& text);
std::string randomGuid();

// Models: the native model behind a Java object (created when its handle is 0), a new Java model
// owning m, and the same for an array of value objects.
Model* model(JNIEnv* env, jobject obj, int index);
json pidOf(JNIEnv* env, jobject obj, int index);
jobject newModel(JNIEnv* env, Model* m);
jobjectArray newModels(JNIEnv* env, int index, const std::vector<json>& values, const std::shared_ptr<Datastore>& store);
// Checks that v has the shape of the model's values and keeps its known fields.
json modelValues(int index, const json& v);
std::string dump(const json& v);

// SQLite.
struct Stmt {
	sqlite3* db;
	sqlite3_stmt* s = nullptr;
	Stmt(sqlite3* db, const std::string& sql, const json& args = json::array());
	~Stmt() { sqlite3_finalize(s); }
	bool step();
	json column(int i, Type t);
	// The model's fields read from the columns from 0 on.
	json values(int index);
};
void exec(sqlite3* db, const std::string& sql, const json& args = json::array());
std::string quoted(const char* name);
// The quoted column names of a model, joined by commas.
std::string columns(int index);
// INSERT OR REPLACE of a model's values into its table.
void store(sqlite3* db, int index, const json& values);
// Records a change of (model, pid) in _mutations.
void record(sqlite3* db, int index, const json& pid, bool removed);

std::shared_ptr<Datastore> datastore(JNIEnv* env, jobject ormDatastore);
json* predicate(JNIEnv* env, jobject keyPredicate);

// A select compiled from a key predicate: where text (without WHERE) and its arguments.
struct Sql { std::string text; json args = json::array(); };
// A Subquery's fields.
struct Sub { std::string subgraph, relationship, name; long long limit, offset; };
// One select of a query: its name, model, condition, order (caller's text), limit and offset.
struct Select { std::string name; int model; Sql where; std::string order; long long limit, offset; };
// The selects of a query: the main one, named id, then one per subquery for the rows related to
// the main rows. Remote selects add the predicate's external search.
std::vector<Select> selects(const json& kp, int model, bool remote, const std::string& id, const std::vector<Sub>& subs = {});
// SELECT what FROM the select's model, with its condition, order, limit and offset.
Sql sql(const Select& s, const std::string& what);

std::vector<Sub> subqueries(JNIEnv* env, jobjectArray subs);
std::vector<json> rows(sqlite3* db, const Sql& sql, int index);
// The rows s matches, without its limit and offset.
long long count(sqlite3* db, const Select& s);

// The user's callbacks: onReceived<model>(store, id, rows, count), onError (after logging msg;
// descriptor null gives new NetworkErrorDescriptor("{}")) and finished. Each returns false when
// the callback threw.
bool deliver(JNIEnv* env, jobject cbs, jobject store, jstring id, jobjectArray rows, int index, jlong count);
// One select's rows and the count it matches without limit and offset.
using Result = std::pair<std::vector<json>, long long>;
// Delivers each select's result, in order, as new models of ds.
bool deliverAll(JNIEnv* env, jobject cbs, jobject store, const std::vector<Select>& list,
                const std::vector<Result>& results, const std::shared_ptr<Datastore>& ds);
bool userError(JNIEnv* env, jobject cbs, jobject handler, int code, const std::string& msg, jobject descriptor = nullptr);
bool userFinished(JNIEnv* env, jobject cbs, jstring id);

// ORMDatastore's selectWithSubqueries, which hybridQuery runs too.
void selectWithSubqueries(JNIEnv* env, jobject thiz, jobject kp, jstring modelName, jobject cbs, jobjectArray subs);
// ORMDownloadParameters as "width", "height" and "quality".
json downloadParameters(JNIEnv* env, jobject parameters);
// ORMDatastore's pathForStatic: prefix/pid_WxH plus the extension of the Static's path.
std::string staticPath(JNIEnv* env, jobject thiz, jobject s, jobject parameters);

void registerGuid(JNIEnv* env);
void registerModels(JNIEnv* env);
void registerPredicate(JNIEnv* env);
void registerDatastore(JNIEnv* env);
void registerRemote(JNIEnv* env);

}  // namespace nativ
