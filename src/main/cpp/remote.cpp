// The remote half of ORMDatastore: requests handed to the INetworkHandler, and
// NativeNetworkCallbacks, which acts on their answers before the user's callbacks see them.
#include "nativ.h"

#include <deque>

namespace nativ {

// A remote call in flight: the user's callbacks, the datastore, the task id, and what to do with
// the answer.
struct Task {
	enum Kind { PLAIN, AUTHENTICATE, QUERY, MUTATIONS };
	jobject cbs;  // global ref, or null
	std::shared_ptr<Datastore> ds;
	Kind kind;
	std::string id = randomGuid();
	std::vector<Select> selects;       // QUERY: the selects whose rows the answer holds
	std::vector<long long> mutations;  // MUTATIONS: the rowids of the _mutations rows sent
};

static const char* CALLBACKS = "Lin/melterex/nativ/INetworkCallbacks;";

static Task* newTask(JNIEnv* env, jobject thiz, jobject cbs, Task::Kind kind) {
	return new Task{cbs ? env->NewGlobalRef(cbs) : nullptr, datastore(env, thiz), kind};
}

static void freeTask(JNIEnv* env, Task* t) {
	if (t->cbs) env->DeleteGlobalRef(t->cbs);
	delete t;
}

// Ends a task that never reached the network: the user's onError, then finished(task id).
static void fail(JNIEnv* env, Task* t, jobject handler, int code, const std::string& msg) {
	if (t->cbs && userError(env, t->cbs, handler, code, msg)) userFinished(env, t->cbs, jstr(env, t->id));
	freeTask(env, t);
}

static jobject wrap(JNIEnv* env, Task* t) {
	jclass c = cls(env, "in/melterex/nativ/NativeNetworkCallbacks");
	return env->NewObject(c, env->GetMethodID(c, "<init>", "(J)V"), reinterpret_cast<jlong>(t));
}

// The handler, or null after ending the task with NETWORK_ERROR_FAILED_INIT.
static jobject handler(JNIEnv* env, Task* t) {
	jobject h = t->ds->handler;
	if (!h) fail(env, t, nullptr, NETWORK_ERROR_FAILED_INIT, "no usable network handler is set");
	return h;
}

static std::string request(Task* t, json r) {
	std::lock_guard<std::mutex> guard(t->ds->lock);
	if (!t->ds->token.empty()) r["token"] = t->ds->token;
	return dump(r);
}

// Hands r to the handler's sendJSONData; outputPath, when not empty, receives the answer.
static void send(JNIEnv* env, Task* t, const json& r, const std::string& outputPath = "") {
	jobject h = handler(env, t);
	if (!h) return;
	jmethodID m = env->GetMethodID(cls(env, "in/melterex/nativ/INetworkHandler"), "sendJSONData",
	                               ("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" + std::string(CALLBACKS) + ")I").c_str());
	env->CallIntMethod(h, m, jstr(env, request(t, r)), jstr(env, r.at("operation").get<std::string>()),
	                   outputPath.empty() ? nullptr : jstr(env, outputPath), wrap(env, t));
}

// Runs f for a new task, ending the task with NETWORK_ERROR_API_MISUSE when f throws.
template <class Fn> static void start(JNIEnv* env, jobject thiz, jobject cbs, Task::Kind kind, Fn f) {
	Task* t = guarded<Task*>(env, [&] { return newTask(env, thiz, cbs, kind); });
	if (!t) return;
	try {
		f(t);
	} catch (const std::exception& e) {
		fail(env, t, nullptr, NETWORK_ERROR_API_MISUSE, e.what());
	}
}

static void setNetworkHandler(JNIEnv* env, jobject thiz, jobject h) {
	guarded<void>(env, [&] {
		auto ds = datastore(env, thiz);
		if (ds->handler) env->DeleteGlobalRef(ds->handler);
		ds->handler = nullptr;
		if (!h) return;
		jint rc = env->CallIntMethod(h, env->GetMethodID(env->GetObjectClass(h), "createDeviceIndependentResources", "()I"));
		if (env->ExceptionCheck()) return;
		if (rc != NETWORK_ERROR_OK) return logError(env, "the network handler failed to initialise: " + std::to_string(rc));
		ds->handler = env->NewGlobalRef(h);
	});
}

static void authenticate(JNIEnv* env, jobject thiz, jstring username, jstring password, jobject cbs) {
	start(env, thiz, cbs, Task::AUTHENTICATE, [&](Task* t) {
		send(env, t, {{"operation", "authenticate"}, {"username", str(env, username)}, {"password", str(env, password)}});
	});
}

static void setAuthenticationToken(JNIEnv* env, jobject thiz, jstring token) {
	guarded<void>(env, [&] {
		auto ds = datastore(env, thiz);
		std::lock_guard<std::mutex> guard(ds->lock);
		ds->token = str(env, token);
	});
}

static std::string token(JNIEnv* env, jobject thiz) {
	auto ds = datastore(env, thiz);
	std::lock_guard<std::mutex> guard(ds->lock);
	return ds->token;
}

static jstring getAuthenticationToken(JNIEnv* env, jobject thiz) {
	return guarded<jstring>(env, [&] { return jstr(env, token(env, thiz)); });
}

static jboolean hasAuthenticationToken(JNIEnv* env, jobject thiz) {
	return guarded<jboolean>(env, [&] { return !token(env, thiz).empty(); });
}

static void externalQuery(JNIEnv* env, jobject thiz, jobject kp, jstring modelName, jobject cbs, jobjectArray subs) {
	start(env, thiz, cbs, Task::QUERY, [&](Task* t) {
		int m = modelIndex(str(env, modelName));
		if (m < 0) throw Error("unknown model " + str(env, modelName));
		t->selects = selects(*predicate(env, kp), m, true, t->id, subqueries(env, subs));
		json list = json::array();
		for (const Select& s : t->selects)
			list.push_back({{"name", s.name}, {"model", models[s.model].name}, {"where", s.where.text}, {"args", s.where.args},
			                {"order", s.order.empty() ? json() : json(s.order)}, {"limit", s.limit}, {"offset", s.offset}});
		send(env, t, {{"operation", "query"}, {"selects", list}});
	});
}

static void hybridQuery(JNIEnv* env, jobject thiz, jobject kp, jstring modelName, jobject local, jobject net, jobjectArray subs) {
	selectWithSubqueries(env, thiz, kp, modelName, local, subs);
	if (!env->ExceptionCheck()) externalQuery(env, thiz, kp, modelName, net, subs);
}

static void uploadMutations(JNIEnv* env, jobject thiz, jobject cbs) {
	start(env, thiz, cbs, Task::MUTATIONS, [&](Task* t) {
		json list = json::array();
		Stmt st(t->ds->db, "SELECT rowid, model, pid, removed FROM _mutations ORDER BY rowid");
		while (st.step()) {
			json model = st.column(1, S), pid = st.column(2, G), object;
			bool removed = sqlite3_column_int(st.s, 3);
			int m = modelIndex(model.is_string() ? model.get<std::string>() : "");
			if (!removed && m >= 0) {
				auto found = rows(t->ds->db, {"SELECT " + columns(m) + " FROM " + quoted(models[m].name) + " WHERE \"pid\" = ?", {pid}}, m);
				if (!found.empty()) object = found[0];
			}
			t->mutations.push_back(sqlite3_column_int64(st.s, 0));
			list.push_back({{"model", model}, {"pid", pid}, {"removed", removed}, {"object", object}});
		}
		send(env, t, {{"operation", "mutations"}, {"mutations", list}});
	});
}

static void uploadFile(JNIEnv* env, jobject thiz, jstring from, jstring to, jobject cbs) {
	start(env, thiz, cbs, Task::PLAIN, [&](Task* t) {
		jobject h = handler(env, t);
		if (!h) return;
		jclass c = cls(env, "in/melterex/nativ/INetworkHandler");
		jobject sha = env->CallObjectMethod(h, env->GetMethodID(c, "computeSHA1HashOfFile", "(Ljava/lang/String;)Ljava/lang/String;"), from);
		if (env->ExceptionCheck()) return freeTask(env, t);
		if (str(env, static_cast<jstring>(sha)).empty()) return fail(env, t, h, NETWORK_ERROR_API_MISUSE, "cannot read " + str(env, from));
		std::string r = request(t, {{"operation", "upload"}, {"path", str(env, to)}, {"sha1", str(env, static_cast<jstring>(sha))}});
		jmethodID m = env->GetMethodID(c, "uploadFileWithJSON", ("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" + std::string(CALLBACKS) + ")I").c_str());
		env->CallIntMethod(h, m, jstr(env, r), from, jstr(env, "file"), wrap(env, t));
	});
}

static json download(JNIEnv* env, const json& pid, jstring field, jobject parameters) {
	json r = downloadParameters(env, parameters);
	r["operation"] = "download";
	r["pid"] = pid;
	r["field"] = str(env, field);
	return r;
}

static void downloadFileStatic(JNIEnv* env, jobject thiz, jobject s, jobject parameters, jobject cbs) {
	start(env, thiz, cbs, Task::PLAIN, [&](Task* t) {
		json r = download(env, pidOf(env, s, STATIC), jstr(env, "path"), parameters);
		r["model"] = "Static";
		send(env, t, r, staticPath(env, thiz, s, parameters));
	});
}

static void downloadFile(JNIEnv* env, jobject thiz, jobject guid, jstring field, jstring fileName, jobject parameters, jobject cbs) {
	start(env, thiz, cbs, Task::PLAIN, [&](Task* t) {
		send(env, t, download(env, guidValue(env, guid), field, parameters), t->ds->prefix + "/" + str(env, fileName));
	});
}

static void downloadFileLiteralPath(JNIEnv* env, jobject thiz, jobject guid, jstring modelName, jstring field, jobject parameters, jobject cbs) {
	start(env, thiz, cbs, Task::PLAIN, [&](Task* t) {
		json pid = guidValue(env, guid), r = download(env, pid, field, parameters);
		int m = modelIndex(str(env, modelName));
		r["model"] = str(env, modelName);
		json path;
		for (int i = 0; m >= 0 && i < models[m].count; i++) {
			if (r["field"] != models[m].fields[i].name) continue;
			Stmt st(t->ds->db, "SELECT " + quoted(models[m].fields[i].name) + " FROM " + quoted(models[m].name) + " WHERE \"pid\" = ?", {pid});
			if (st.step()) path = st.column(0, S);
		}
		if (!path.is_string()) throw Error("no " + r["field"].get<std::string>() + " of " + str(env, modelName) + " " + pid.dump() + " is held locally");
		send(env, t, r, path.get<std::string>());
	});
}

static void sendCustomOperation(JNIEnv* env, jobject thiz, jstring name, jstring data, jobject cbs) {
	start(env, thiz, cbs, Task::PLAIN, [&](Task* t) {
		send(env, t, {{"operation", str(env, name)}, {"data", json::parse(str(env, data))}});
	});
}

static Task* taskOf(JNIEnv* env, jobject thiz) {
	return reinterpret_cast<Task*>(getHandle(env, thiz, "handle"));
}

static void userReceivedData(JNIEnv* env, Task* t, jobject h, jstring data) {
	jmethodID m = env->GetMethodID(cls(env, "in/melterex/nativ/INetworkCallbacks"), "onReceivedData",
	                               "(Lin/melterex/nativ/INetworkHandler;Ljava/lang/String;)V");
	if (t->cbs) env->CallVoidMethod(t->cbs, m, h, data);
}

static void onReceivedData(JNIEnv* env, jobject thiz, jobject h, jstring data) {
	Task* t = taskOf(env, thiz);
	if (!t) return;
	try {
		if (t->kind == Task::AUTHENTICATE) {
			json d = json::parse(str(env, data));
			std::lock_guard<std::mutex> guard(t->ds->lock);
			if (d.contains("token") && d["token"].is_string()) t->ds->token = d["token"];
		} else if (t->kind == Task::MUTATIONS) {
			for (long long rowid : t->mutations) exec(t->ds->db, "DELETE FROM _mutations WHERE rowid = ?", {rowid});
		} else if (t->kind == Task::QUERY) {
			json d = json::parse(str(env, data));
			std::vector<Result> results;
			for (const Select& s : t->selects) {
				const json& answer = d.at(s.name);
				std::vector<json> values;
				for (auto& object : answer.at("objects")) values.push_back(modelValues(s.model, object));
				results.emplace_back(values, answer.at("count").get<long long>());
			}
			for (size_t i = 0; i < results.size(); i++)
				for (auto& values : results[i].first) store(t->ds->db, t->selects[i].model, values);
			if (t->cbs) deliverAll(env, t->cbs, t->ds->self, t->selects, results, t->ds);
			return;
		}
	} catch (const std::exception& e) {
		if (t->cbs) userError(env, t->cbs, h, NETWORK_ERROR_INTERNAL, e.what());
		return;
	}
	userReceivedData(env, t, h, data);
}

static void onError(JNIEnv* env, jobject thiz, jobject h, jint code, jstring msg, jobject err) {
	Task* t = taskOf(env, thiz);
	if (!t || !t->cbs) return;
	jclass c = cls(env, "in/melterex/nativ/NetworkErrorDescriptor");
	json source = err ? json::parse(str(env, static_cast<jstring>(env->GetObjectField(err, env->GetFieldID(c, "sourceJSON", "Ljava/lang/String;")))), nullptr, false)
	                  : json();
	if (source.is_object() && source.contains("denied") && source["denied"].is_array()) {
		jsize n = source["denied"].size();
		jclass string = cls(env, "java/lang/String");
		jobjectArray guids = env->NewObjectArray(n, cls(env, "in/melterex/nativ/ORMGuid"), nullptr);
		jobjectArray modelNames = env->NewObjectArray(n, string, nullptr), reasons = env->NewObjectArray(n, string, nullptr);
		for (jsize i = 0; i < n; i++) {
			const json& denied = source["denied"][i];
			env->SetObjectArrayElement(guids, i, newGuid(env, denied.value("guid", json())));
			env->SetObjectArrayElement(modelNames, i, jstr(env, denied.value("model", "")));
			env->SetObjectArrayElement(reasons, i, jstr(env, denied.value("reason", "")));
		}
		err = env->NewObject(c, env->GetMethodID(c, "<init>", "([Lin/melterex/nativ/ORMGuid;[Ljava/lang/String;[Ljava/lang/String;)V"),
		                     guids, modelNames, reasons);
	}
	userError(env, t->cbs, h, code, str(env, msg), err);
}

static void finished(JNIEnv* env, jobject thiz, jstring x) {
	Task* t = taskOf(env, thiz);
	if (!t) return;
	setHandle(env, thiz, "handle", 0);
	if (t->cbs) userFinished(env, t->cbs, x ? x : jstr(env, t->id));
	freeTask(env, t);
}

template <int M> static void received(JNIEnv* env, jobject thiz, jobject store, jstring uid, jobjectArray data, jlong count) {
	Task* t = taskOf(env, thiz);
	if (t && t->cbs) deliver(env, t->cbs, store, uid, data, M, count);
}

template <int M> static void addReceived(std::vector<JNINativeMethod>& methods, std::deque<std::string>& names) {
	methods.push_back({(char*)names.emplace_back("onReceived" + std::string(models[M].name)).c_str(),
	                   (char*)names.emplace_back("(Lin/melterex/nativ/ORMDatastore;Ljava/lang/String;[L" + className(M) + ";J)V").c_str(),
	                   (void*)received<M>});
}

void registerRemote(JNIEnv* env) {
	std::string sig[] = {
		std::string("(Ljava/lang/String;Ljava/lang/String;") + CALLBACKS + ")V",
		std::string("(Lin/melterex/nativ/Static;Lin/melterex/nativ/ORMDownloadParameters;") + CALLBACKS + ")V",
		std::string("(Lin/melterex/nativ/ORMGuid;Ljava/lang/String;Ljava/lang/String;Lin/melterex/nativ/ORMDownloadParameters;") + CALLBACKS + ")V",
		std::string("(Lin/melterex/nativ/KeyPredicate;Ljava/lang/String;") + CALLBACKS + "[Lin/melterex/nativ/Subquery;)V",
		std::string("(Lin/melterex/nativ/KeyPredicate;Ljava/lang/String;") + CALLBACKS + CALLBACKS + "[Lin/melterex/nativ/Subquery;)V",
		std::string("(") + CALLBACKS + ")V",
	};
	registerNatives(env, "in/melterex/nativ/ORMDatastore", {
		{(char*)"nativeSetNetworkHandler", (char*)"(Lin/melterex/nativ/INetworkHandler;)V", (void*)setNetworkHandler},
		{(char*)"authenticate", (char*)sig[0].c_str(), (void*)authenticate},
		{(char*)"setAuthenticationToken", (char*)"(Ljava/lang/String;)V", (void*)setAuthenticationToken},
		{(char*)"getAuthenticationToken", (char*)"()Ljava/lang/String;", (void*)getAuthenticationToken},
		{(char*)"hasAuthenticationToken", (char*)"()Z", (void*)hasAuthenticationToken},
		{(char*)"nativeSendCustomOperation", (char*)sig[0].c_str(), (void*)sendCustomOperation},
		{(char*)"uploadFile", (char*)sig[0].c_str(), (void*)uploadFile},
		{(char*)"downloadFileStatic", (char*)sig[1].c_str(), (void*)downloadFileStatic},
		{(char*)"downloadFile", (char*)sig[2].c_str(), (void*)downloadFile},
		{(char*)"downloadFileLiteralPath", (char*)sig[2].c_str(), (void*)downloadFileLiteralPath},
		{(char*)"externalQuery", (char*)sig[3].c_str(), (void*)externalQuery},
		{(char*)"hybridQuery", (char*)sig[4].c_str(), (void*)hybridQuery},
		{(char*)"uploadMutations", (char*)sig[5].c_str(), (void*)uploadMutations},
	});
	std::vector<JNINativeMethod> methods = {
		{(char*)"onReceivedData", (char*)"(Lin/melterex/nativ/INetworkHandler;Ljava/lang/String;)V", (void*)onReceivedData},
		{(char*)"onError", (char*)"(Lin/melterex/nativ/INetworkHandler;ILjava/lang/String;Lin/melterex/nativ/NetworkErrorDescriptor;)V", (void*)onError},
		{(char*)"finished", (char*)"(Ljava/lang/String;)V", (void*)finished},
	};
	std::deque<std::string> names;
	forEachModel([&](auto m) { addReceived<m>(methods, names); });
	registerNatives(env, "in/melterex/nativ/NativeNetworkCallbacks", methods);
}

}  // namespace nativ
