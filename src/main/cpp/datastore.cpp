// The local half of ORMDatastore: SQLite tables, changes recorded in _mutations, selects, and
// Image's relations.
#include "nativ.h"

#include <deque>

namespace nativ {

Stmt::Stmt(sqlite3* db, const std::string& sql, const json& args) : db(db) {
	if (!db) throw Error("the datastore is not open");
	int rc = sqlite3_prepare_v2(db, sql.c_str(), -1, &s, nullptr), i = 1;
	for (auto it = args.begin(); rc == SQLITE_OK && it != args.end(); ++it, ++i) {
		const json& a = *it;
		rc = a.is_null() ? sqlite3_bind_null(s, i)
		   : a.is_string() ? sqlite3_bind_text(s, i, a.get_ref<const std::string&>().c_str(), -1, SQLITE_TRANSIENT)
		   : a.is_number_float() ? sqlite3_bind_double(s, i, a.get<double>())
		   : sqlite3_bind_int64(s, i, a.is_boolean() ? a.get<bool>() : a.get<long long>());
	}
	if (rc != SQLITE_OK) {
		std::string msg = sqlite3_errmsg(db);
		sqlite3_finalize(s);
		throw Error(msg);
	}
}

bool Stmt::step() {
	int rc = sqlite3_step(s);
	if (rc == SQLITE_ROW) return true;
	if (rc == SQLITE_DONE) return false;
	throw Error(sqlite3_errmsg(db));
}

json Stmt::column(int i, Type t) {
	if (sqlite3_column_type(s, i) == SQLITE_NULL) return nullptr;
	if (t == G || t == S) return reinterpret_cast<const char*>(sqlite3_column_text(s, i));
	if (t == F) return sqlite3_column_double(s, i);
	return (long long)sqlite3_column_int64(s, i);
}

json Stmt::values(int index) {
	json v = json::object();
	for (int i = 0; i < models[index].count; i++) v[models[index].fields[i].name] = column(i, models[index].fields[i].type);
	return v;
}

void exec(sqlite3* db, const std::string& sql, const json& args) {
	Stmt st(db, sql, args);
	while (st.step()) {}
}

std::string quoted(const char* name) {
	return std::string("\"") + name + "\"";
}

std::string columns(int index) {
	std::string text;
	for (int i = 0; i < models[index].count; i++) text += (i ? "," : "") + quoted(models[index].fields[i].name);
	return text;
}

void store(sqlite3* db, int index, const json& values) {
	json args = json::array();
	std::string marks;
	for (int i = 0; i < models[index].count; i++) {
		args.push_back(values.value(models[index].fields[i].name, json()));
		marks += i ? ",?" : "?";
	}
	exec(db, "INSERT OR REPLACE INTO " + quoted(models[index].name) + "(" + columns(index) + ") VALUES(" + marks + ")", args);
}

void record(sqlite3* db, int index, const json& pid, bool removed) {
	// A new rowid above every present one, so that an upload in flight tells its rows from later ones.
	exec(db, "INSERT OR REPLACE INTO _mutations(rowid, model, pid, removed) "
	         "VALUES((SELECT IFNULL(MAX(rowid), 0) + 1 FROM _mutations), ?, ?, ?)", {models[index].name, pid, removed});
}

std::vector<json> rows(sqlite3* db, const Sql& sql, int index) {
	Stmt st(db, sql.text, sql.args);
	std::vector<json> result;
	while (st.step()) result.push_back(st.values(index));
	return result;
}

long long count(sqlite3* db, const Select& s) {
	Stmt st(db, "SELECT COUNT(*) FROM " + quoted(models[s.model].name) + " WHERE " + s.where.text, s.where.args);
	st.step();
	return sqlite3_column_int64(st.s, 0);
}

std::shared_ptr<Datastore> datastore(JNIEnv* env, jobject ormDatastore) {
	auto* holder = reinterpret_cast<std::shared_ptr<Datastore>*>(getHandle(env, ormDatastore, "databaseHandle"));
	if (!holder) throw Error("the datastore is released");
	return *holder;
}

std::vector<Sub> subqueries(JNIEnv* env, jobjectArray subs) {
	std::vector<Sub> result;
	jclass c = cls(env, "in/melterex/nativ/Subquery");
	auto text = [&](jobject s, const char* name) {
		return str(env, static_cast<jstring>(env->GetObjectField(s, env->GetFieldID(c, name, "Ljava/lang/String;"))));
	};
	for (jsize i = 0; subs && i < env->GetArrayLength(subs); i++) {
		jobject s = env->GetObjectArrayElement(subs, i);
		result.push_back({text(s, "subgraph"), text(s, "relationship"), text(s, "name"),
		                  env->GetLongField(s, env->GetFieldID(c, "limit", "J")), env->GetLongField(s, env->GetFieldID(c, "offset", "J"))});
	}
	return result;
}

bool deliver(JNIEnv* env, jobject cbs, jobject store, jstring id, jobjectArray rows, int index, jlong count) {
	std::string sig = "(Lin/melterex/nativ/ORMDatastore;Ljava/lang/String;[L" + className(index) + ";J)V";
	jmethodID m = env->GetMethodID(env->GetObjectClass(cbs), ("onReceived" + std::string(models[index].name)).c_str(), sig.c_str());
	env->CallVoidMethod(cbs, m, store, id, rows, count);
	return !env->ExceptionCheck();
}

bool deliverAll(JNIEnv* env, jobject cbs, jobject store, const std::vector<Select>& list,
                const std::vector<Result>& results, const std::shared_ptr<Datastore>& ds) {
	for (size_t i = 0; i < list.size(); i++)
		if (!deliver(env, cbs, store, jstr(env, list[i].name), newModels(env, list[i].model, results[i].first, ds),
		             list[i].model, results[i].second)) return false;
	return true;
}

bool userError(JNIEnv* env, jobject cbs, jobject handler, int code, const std::string& msg, jobject descriptor) {
	logError(env, msg);
	if (!descriptor) {
		jclass c = cls(env, "in/melterex/nativ/NetworkErrorDescriptor");
		descriptor = env->NewObject(c, env->GetMethodID(c, "<init>", "(Ljava/lang/String;)V"), jstr(env, "{}"));
	}
	jmethodID m = env->GetMethodID(cls(env, "in/melterex/nativ/INetworkCallbacks"), "onError",
	                               "(Lin/melterex/nativ/INetworkHandler;ILjava/lang/String;Lin/melterex/nativ/NetworkErrorDescriptor;)V");
	env->CallVoidMethod(cbs, m, handler, code, jstr(env, msg), descriptor);
	return !env->ExceptionCheck();
}

bool userFinished(JNIEnv* env, jobject cbs, jstring id) {
	env->CallVoidMethod(cbs, env->GetMethodID(cls(env, "in/melterex/nativ/INetworkCallbacks"), "finished", "(Ljava/lang/String;)V"), id);
	return !env->ExceptionCheck();
}

static sqlite3* db(JNIEnv* env, jobject thiz) {
	return datastore(env, thiz)->db;
}

static void init(JNIEnv* env, jobject thiz) {
	auto* holder = new std::shared_ptr<Datastore>(std::make_shared<Datastore>());
	(*holder)->self = env->NewGlobalRef(thiz);
	setHandle(env, thiz, "databaseHandle", reinterpret_cast<jlong>(holder));
}

static void open(JNIEnv* env, jobject thiz, jstring path) {
	guarded<void>(env, [&] {
		auto ds = datastore(env, thiz);
		sqlite3_close_v2(ds->db);
		ds->db = nullptr;
		int rc = sqlite3_open_v2(str(env, path).c_str(), &ds->db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, nullptr);
		if (rc != SQLITE_OK) {
			std::string msg = sqlite3_errmsg(ds->db);
			sqlite3_close_v2(ds->db);
			ds->db = nullptr;
			throw Error(msg);
		}
		for (int m = 0; m < MODEL_COUNT; m++) {
			std::string sql = "CREATE TABLE IF NOT EXISTS " + quoted(models[m].name) + "(\"pid\" TEXT PRIMARY KEY";
			for (int i = 1; i < models[m].count; i++) {
				Type t = models[m].fields[i].type;
				sql += "," + quoted(models[m].fields[i].name) + (t == D || t == I ? " INTEGER" : t == F ? " REAL" : " TEXT");
			}
			exec(ds->db, sql + ")");
		}
		exec(ds->db, "CREATE TABLE IF NOT EXISTS _mutations(model TEXT, pid TEXT, removed INTEGER, PRIMARY KEY(model, pid))");
	});
}

// A copy read from a parcel gets its own holder of the datastore that the parcel names.
static void share(JNIEnv* env, jobject thiz) {
	auto* holder = reinterpret_cast<std::shared_ptr<Datastore>*>(getHandle(env, thiz, "databaseHandle"));
	if (!holder) return;
	(*holder)->owners++;
	setHandle(env, thiz, "databaseHandle", reinterpret_cast<jlong>(new std::shared_ptr<Datastore>(*holder)));
}

// Frees this Java object's holder; the last owner closes the datastore.
static void deconstruct(JNIEnv* env, jobject thiz) {
	auto* holder = reinterpret_cast<std::shared_ptr<Datastore>*>(getHandle(env, thiz, "databaseHandle"));
	Datastore& ds = **holder;
	if (--ds.owners == 0) {
		sqlite3_close_v2(ds.db);
		ds.db = nullptr;
		env->DeleteGlobalRef(ds.self);
		if (ds.handler) env->DeleteGlobalRef(ds.handler);
		ds.self = ds.handler = nullptr;
	}
	delete holder;
}

static void setLogger(JNIEnv* env, jobject, jstring tag) {
	setLogTag(str(env, tag));
}

// Removes, and records, the row of a model with that pid.
static void removeRow(sqlite3* d, int index, const json& pid) {
	exec(d, "DELETE FROM " + quoted(models[index].name) + " WHERE \"pid\" = ?", {pid});
	record(d, index, pid, true);
}

// Removes, and records, the rows of a model that cond selects.
static void removeRows(sqlite3* d, int index, const std::string& cond, const json& args) {
	Stmt st(d, "SELECT \"pid\" FROM " + quoted(models[index].name) + " WHERE " + cond, args);
	std::vector<json> pids;
	while (st.step()) pids.push_back(st.column(0, G));
	for (auto& pid : pids) removeRow(d, index, pid);
}

template <int Kind> static void transaction(JNIEnv* env, jobject thiz) {
	const char* sql[] = {"BEGIN", "COMMIT", "ROLLBACK"};
	guarded<void>(env, [&] { exec(db(env, thiz), sql[Kind]); });
}

template <int M> struct StoreNatives {
	static jobject create(JNIEnv* env, jobject thiz) {
		return guarded<jobject>(env, [&] {
			return newModel(env, new Model{M, modelValues(M, {{"pid", randomGuid()}}), {}, datastore(env, thiz)});
		});
	}
	// Stores v; records it when record is true, or when a field changed since its last save.
	template <bool Always> static void save(JNIEnv* env, jobject thiz, jobject v) {
		guarded<void>(env, [&] {
			auto ds = datastore(env, thiz);
			Model* m = model(env, v, M);
			store(ds->db, M, m->values);
			if (Always || !m->changed.empty()) record(ds->db, M, m->values.value("pid", json()), false);
			m->changed.clear();
			m->store = ds;
		});
	}
	static void remove(JNIEnv* env, jobject thiz, jobject v) {
		guarded<void>(env, [&] {
			sqlite3* d = db(env, thiz);
			removeRow(d, M, pidOf(env, v, M));
		});
	}
	static void removeWhere(JNIEnv* env, jobject thiz, jstring field, jobject guid) {
		guarded<void>(env, [&] { removeRows(db(env, thiz), M, str(env, field) + " = ?", {guidValue(env, guid)}); });
	}
	static jobjectArray select(JNIEnv* env, jobject thiz, jobject kp) {
		return guarded<jobjectArray>(env, [&] {
			auto ds = datastore(env, thiz);
			return newModels(env, M, rows(ds->db, sql(selects(*predicate(env, kp), M, false, "")[0], columns(M)), M), ds);
		});
	}

	static void add(std::vector<JNINativeMethod>& methods, std::deque<std::string>& names) {
		std::string name = models[M].name;
		const std::string& type = names.emplace_back("L" + className(M) + ";");
		const std::string& sig = names.emplace_back("(" + type + ")V");
		methods.push_back({(char*)names.emplace_back("select" + name).c_str(),
		                   (char*)names.emplace_back("(Lin/melterex/nativ/KeyPredicate;)[" + type).c_str(), (void*)select});
		if (M == TAG_BRIDGE) return;
		methods.push_back({(char*)names.emplace_back("create" + name).c_str(), (char*)names.emplace_back("()" + type).c_str(), (void*)create});
		methods.push_back({(char*)names.emplace_back("insert" + name).c_str(), (char*)sig.c_str(), (void*)save<true>});
		methods.push_back({(char*)names.emplace_back("update" + name).c_str(), (char*)sig.c_str(), (void*)save<false>});
		methods.push_back({(char*)names.emplace_back("remove" + name).c_str(), (char*)sig.c_str(), (void*)remove});
		methods.push_back({(char*)names.emplace_back("removeWhere" + name).c_str(),
		                   (char*)"(Ljava/lang/String;Lin/melterex/nativ/ORMGuid;)V", (void*)removeWhere});
	}
};

static void linkImageTag(JNIEnv* env, jobject thiz, jobject image, jobject tag) {
	guarded<void>(env, [&] {
		sqlite3* d = db(env, thiz);
		json pid = randomGuid();
		store(d, TAG_BRIDGE, {{"pid", pid}, {"image_id", pidOf(env, image, IMAGE)}, {"tag_id", pidOf(env, tag, TAG)}});
		record(d, TAG_BRIDGE, pid, false);
	});
}

static void unlinkImageTag(JNIEnv* env, jobject thiz, jobject image, jobject tag) {
	guarded<void>(env, [&] {
		removeRows(db(env, thiz), TAG_BRIDGE, "\"image_id\" = ? AND \"tag_id\" = ?", {pidOf(env, image, IMAGE), pidOf(env, tag, TAG)});
	});
}

void selectWithSubqueries(JNIEnv* env, jobject thiz, jobject kp, jstring modelName, jobject cbs, jobjectArray subs) {
	if (!cbs) return;
	std::string id = randomGuid();
	try {
		auto ds = datastore(env, thiz);
		int m = modelIndex(str(env, modelName));
		if (m < 0) throw Error("unknown model " + str(env, modelName));
		std::vector<Select> list = selects(*predicate(env, kp), m, false, id, subqueries(env, subs));
		std::vector<Result> results;
		for (auto& s : list) results.emplace_back(rows(ds->db, sql(s, columns(s.model)), s.model), count(ds->db, s));
		if (!deliverAll(env, cbs, thiz, list, results, ds)) return;
	} catch (const std::exception& e) {
		if (!userError(env, cbs, nullptr, NETWORK_ERROR_API_MISUSE, e.what())) return;
	}
	userFinished(env, cbs, jstr(env, id));
}

static void setDownloadPathPrefix(JNIEnv* env, jobject thiz, jstring path) {
	guarded<void>(env, [&] { datastore(env, thiz)->prefix = str(env, path); });
}

static jstring getDownloadPathPrefix(JNIEnv* env, jobject thiz) {
	return guarded<jstring>(env, [&] { return jstr(env, datastore(env, thiz)->prefix); });
}

json downloadParameters(JNIEnv* env, jobject parameters) {
	if (!parameters) throw Error("no download parameters given");
	jclass c = cls(env, "in/melterex/nativ/ORMDownloadParameters");
	return {{"width", env->GetIntField(parameters, env->GetFieldID(c, "width", "I"))},
	        {"height", env->GetIntField(parameters, env->GetFieldID(c, "height", "I"))},
	        {"quality", str(env, static_cast<jstring>(env->GetObjectField(parameters, env->GetFieldID(c, "connectionQuality", "Ljava/lang/String;"))))}};
}

std::string staticPath(JNIEnv* env, jobject thiz, jobject s, jobject parameters) {
	json& values = model(env, s, STATIC)->values;
	json p = downloadParameters(env, parameters), path = values.value("path", json()), pid = values.value("pid", json());
	std::string file = path.is_string() ? path.get<std::string>() : "", extension;
	file = file.substr(file.rfind('/') + 1);
	if (file.rfind('.') != std::string::npos) extension = file.substr(file.rfind('.'));
	return datastore(env, thiz)->prefix + "/" + (pid.is_string() ? pid.get<std::string>() : "") + "_" +
	       p["width"].dump() + "x" + p["height"].dump() + extension;
}

static jstring pathForStatic(JNIEnv* env, jobject thiz, jobject s, jobject parameters) {
	return guarded<jstring>(env, [&] { return jstr(env, staticPath(env, thiz, s, parameters)); });
}

// Image's relations: the children whose column holds the image's pid.
template <int Child> static const char* column() { return Child == COMMENT ? "parent_id" : "image_id"; }

template <int Child> static jobjectArray children(JNIEnv* env, jobject thiz) {
	return guarded<jobjectArray>(env, [&] {
		Model* image = model(env, thiz, IMAGE);
		std::vector<json> values;
		if (image->store) {
			Sql sql{"SELECT " + columns(Child) + " FROM " + quoted(models[Child].name) + " WHERE " + quoted(column<Child>()) + " = ?",
			        {image->values.value("pid", json())}};
			values = rows(image->store->db, sql, Child);
		}
		return newModels(env, Child, values, image->store);
	});
}

template <int Child, bool Add> static void setParent(JNIEnv* env, jobject thiz, jobject child) {
	guarded<void>(env, [&] {
		Model* m = model(env, child, Child);
		m->values[column<Child>()] = Add ? pidOf(env, thiz, IMAGE) : json();
		m->changed.insert(column<Child>());
	});
}

void registerDatastore(JNIEnv* env) {
	std::vector<JNINativeMethod> methods = {
		{(char*)"init", (char*)"()V", (void*)init},
		{(char*)"deconstruct", (char*)"()V", (void*)deconstruct},
		{(char*)"share", (char*)"()V", (void*)share},
		{(char*)"open", (char*)"(Ljava/lang/String;)V", (void*)open},
		{(char*)"setLogger", (char*)"(Ljava/lang/String;)V", (void*)setLogger},
		{(char*)"startTransaction", (char*)"()V", (void*)transaction<0>},
		{(char*)"commitTransaction", (char*)"()V", (void*)transaction<1>},
		{(char*)"rollbackTransaction", (char*)"()V", (void*)transaction<2>},
		{(char*)"linkImageTag", (char*)"(Lin/melterex/nativ/Image;Lin/melterex/nativ/Tag;)V", (void*)linkImageTag},
		{(char*)"unlinkImageTag", (char*)"(Lin/melterex/nativ/Image;Lin/melterex/nativ/Tag;)V", (void*)unlinkImageTag},
		{(char*)"selectWithSubqueries", (char*)"(Lin/melterex/nativ/KeyPredicate;Ljava/lang/String;Lin/melterex/nativ/INetworkCallbacks;[Lin/melterex/nativ/Subquery;)V",
		 (void*)selectWithSubqueries},
		{(char*)"setDownloadPathPrefix", (char*)"(Ljava/lang/String;)V", (void*)setDownloadPathPrefix},
		{(char*)"getDownloadPathPrefix", (char*)"()Ljava/lang/String;", (void*)getDownloadPathPrefix},
		{(char*)"pathForStatic", (char*)"(Lin/melterex/nativ/Static;Lin/melterex/nativ/ORMDownloadParameters;)Ljava/lang/String;", (void*)pathForStatic},
	};
	std::deque<std::string> names;
	forEachModel([&](auto m) { StoreNatives<m>::add(methods, names); });
	registerNatives(env, "in/melterex/nativ/ORMDatastore", methods);
	registerNatives(env, "in/melterex/nativ/Image", {
		{(char*)"getComments", (char*)"()[Lin/melterex/nativ/Comment;", (void*)children<COMMENT>},
		{(char*)"addComments", (char*)"(Lin/melterex/nativ/Comment;)V", (void*)setParent<COMMENT, true>},
		{(char*)"removeComments", (char*)"(Lin/melterex/nativ/Comment;)V", (void*)setParent<COMMENT, false>},
		{(char*)"getRatings", (char*)"()[Lin/melterex/nativ/Rating;", (void*)children<RATING>},
		{(char*)"addRatings", (char*)"(Lin/melterex/nativ/Rating;)V", (void*)setParent<RATING, true>},
		{(char*)"removeRatings", (char*)"(Lin/melterex/nativ/Rating;)V", (void*)setParent<RATING, false>},
	});
}

}  // namespace nativ
