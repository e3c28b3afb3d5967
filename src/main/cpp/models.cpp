// The seven models' natives and ORMJson.
#include "nativ.h"

#include <deque>
#include <utility>

namespace nativ {

Model* model(JNIEnv* env, jobject obj, int index) {
	if (!obj) throw Error(std::string("no ") + models[index].name + " given");
	Model* m = reinterpret_cast<Model*>(getHandle(env, obj, "modelHandle"));
	if (!m) {
		m = new Model{index};
		setHandle(env, obj, "modelHandle", reinterpret_cast<jlong>(m));
	}
	return m;
}

json pidOf(JNIEnv* env, jobject obj, int index) {
	return model(env, obj, index)->values.value("pid", json());
}

jobject newModel(JNIEnv* env, Model* m) {
	jclass c = cls(env, className(m->index));
	jobject obj = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
	setHandle(env, obj, "modelHandle", reinterpret_cast<jlong>(m));
	return obj;
}

jobjectArray newModels(JNIEnv* env, int index, const std::vector<json>& values, const std::shared_ptr<Datastore>& store) {
	jobjectArray result = env->NewObjectArray(values.size(), cls(env, className(index)), nullptr);
	for (size_t i = 0; i < values.size(); i++) {
		jobject obj = newModel(env, new Model{index, values[i], {}, store});
		env->SetObjectArrayElement(result, i, obj);
		env->DeleteLocalRef(obj);
	}
	return result;
}

json modelValues(int index, const json& v) {
	const ModelDef& def = models[index];
	if (!v.is_object()) throw Error(std::string("a ") + def.name + " must be a JSON object");
	json result = json::object();
	for (int i = 0; i < def.count; i++) {
		const Field& f = def.fields[i];
		json value = v.contains(f.name) ? v[f.name] : json();
		bool fits = value.is_null() || ((f.type == G || f.type == S) ? value.is_string()
		            : f.type == F ? value.is_number() : value.is_number_integer());
		if (!fits) throw Error(std::string(def.name) + "." + f.name + " has the wrong type: " + value.dump());
		result[f.name] = value;
	}
	return result;
}

std::string dump(const json& v) {
	return v.dump(-1, ' ', true, json::error_handler_t::replace);
}

static json toValue(JNIEnv* env, jobject v, Type t) {
	if (!v) return nullptr;
	if (t == G) return guidValue(env, v);
	if (t == S) return str(env, static_cast<jstring>(v));
	jclass date = cls(env, "java/util/Date");
	return (long long)env->CallLongMethod(v, env->GetMethodID(date, "getTime", "()J"));
}

static jobject fromValue(JNIEnv* env, const json& v, Type t) {
	if (v.is_null()) return nullptr;
	if (t == G) return newGuid(env, v);
	if (t == S) return jstr(env, v.get<std::string>());
	jclass date = cls(env, "java/util/Date");
	return env->NewObject(date, env->GetMethodID(date, "<init>", "(J)V"), (jlong)v.get<long long>());
}

template <int M, int N> struct FieldNatives {
	static const Field& field() { return models[M].fields[N]; }
	template <class V> static void set(JNIEnv* env, jobject thiz, bool clean, V value) {
		guarded<void>(env, [&] {
			Model* m = model(env, thiz, M);
			m->values[field().name] = value();
			if (!clean) m->changed.insert(field().name);
		});
	}
	static json get(JNIEnv* env, jobject thiz) {
		return guarded<json>(env, [&] {
			json& values = model(env, thiz, M)->values;
			return values.contains(field().name) ? values[field().name] : json();
		});
	}
	template <bool Clean> static void setObject(JNIEnv* env, jobject thiz, jobject v) {
		set(env, thiz, Clean, [&] { return toValue(env, v, field().type); });
	}
	template <bool Clean> static void setInt(JNIEnv* env, jobject thiz, jint v) {
		set(env, thiz, Clean, [&] { return json(v); });
	}
	template <bool Clean> static void setFloat(JNIEnv* env, jobject thiz, jfloat v) {
		set(env, thiz, Clean, [&] { return json(v); });
	}
	static jobject getObject(JNIEnv* env, jobject thiz) { return fromValue(env, get(env, thiz), field().type); }
	static jint getInt(JNIEnv* env, jobject thiz) {
		json v = get(env, thiz);
		return v.is_null() ? 0 : v.get<jint>();
	}
	static jfloat getFloat(JNIEnv* env, jobject thiz) {
		json v = get(env, thiz);
		return v.is_null() ? 0 : v.get<jfloat>();
	}

	static void add(std::vector<JNINativeMethod>& methods, std::deque<std::string>& names) {
		std::string name = field().name;
		name[0] = toupper(name[0]);
		Type t = field().type;
		const char* sig = t == G ? "Lin/melterex/nativ/ORMGuid;" : t == S ? "Ljava/lang/String;"
		                : t == D ? "Ljava/util/Date;" : t == I ? "I" : "F";
		const std::string& setSig = names.emplace_back(std::string("(") + sig + ")V");
		const std::string& getSig = names.emplace_back(std::string("()") + sig);
		void* setter[] = {(void*)setObject<false>, (void*)setInt<false>, (void*)setFloat<false>};
		void* cleanSetter[] = {(void*)setObject<true>, (void*)setInt<true>, (void*)setFloat<true>};
		void* getter[] = {(void*)getObject, (void*)getInt, (void*)getFloat};
		int k = t == I ? 1 : t == F ? 2 : 0;
		methods.push_back({(char*)names.emplace_back("set" + name).c_str(), (char*)setSig.c_str(), setter[k]});
		methods.push_back({(char*)names.emplace_back("setClean" + name).c_str(), (char*)setSig.c_str(), cleanSetter[k]});
		methods.push_back({(char*)names.emplace_back("get" + name).c_str(), (char*)getSig.c_str(), getter[k]});
	}
};

// Every field, null where unset, or (kind other than 0) the pid and the changed fields only.
static json serialized(JNIEnv* env, jobject obj, int index, jint kind) {
	Model* m = model(env, obj, index);
	json all = modelValues(index, m->values), result = json::object();
	for (auto& item : all.items())
		if (kind == 0 || item.key() == "pid" || m->changed.count(item.key())) result[item.key()] = item.value();
	return result;
}

template <int M> struct ModelNatives {
	static void deconstruct(JNIEnv* env, jobject thiz) {
		delete reinterpret_cast<Model*>(getHandle(env, thiz, "modelHandle"));
	}
	static jobject getPrimaryKey(JNIEnv* env, jobject thiz) {
		return newGuid(env, FieldNatives<M, 0>::get(env, thiz));
	}
	static jstring serialize(JNIEnv* env, jobject, jobject obj, jint kind) {
		return guarded<jstring>(env, [&] { return jstr(env, dump(serialized(env, obj, M, kind))); });
	}
	static jstring serializeArray(JNIEnv* env, jobject, jobjectArray objs, jint kind) {
		return guarded<jstring>(env, [&] {
			json result = json::array();
			for (jsize i = 0; objs && i < env->GetArrayLength(objs); i++)
				result.push_back(serialized(env, env->GetObjectArrayElement(objs, i), M, kind));
			return jstr(env, dump(result));
		});
	}
	static jobject read(JNIEnv* env, jobject, jstring data) {
		return guarded<jobject>(env, [&] { return newModel(env, new Model{M, modelValues(M, json::parse(str(env, data)))}); });
	}
	static jobjectArray readArray(JNIEnv* env, jobject, jstring data) {
		return guarded<jobjectArray>(env, [&] {
			json parsed = json::parse(str(env, data));
			if (!parsed.is_array()) throw Error(std::string("an array of ") + models[M].name + " must be a JSON array");
			std::vector<json> values;
			for (auto& v : parsed) values.push_back(modelValues(M, v));
			return newModels(env, M, values, nullptr);
		});
	}

	template <size_t... N> static void registerAll(JNIEnv* env, std::index_sequence<N...>) {
		std::string name = models[M].name, type = "L" + className(M) + ";";
		std::deque<std::string> names;
		std::vector<JNINativeMethod> methods = {
			{(char*)"deconstruct", (char*)"()V", (void*)deconstruct},
			{(char*)"getPrimaryKey", (char*)"()Lin/melterex/nativ/ORMGuid;", (void*)getPrimaryKey},
		};
		(FieldNatives<M, N>::add(methods, names), ...);
		registerNatives(env, className(M), methods);
		std::string sig[] = {"(" + type + "I)Ljava/lang/String;", "([" + type + "I)Ljava/lang/String;",
		                     "(Ljava/lang/String;)[" + type, "(Ljava/lang/String;)" + type};
		registerNatives(env, "in/melterex/nativ/ORMJson", {
			{(char*)names.emplace_back("serialize" + name + "ToJSON").c_str(), (char*)sig[0].c_str(), (void*)serialize},
			{(char*)names.emplace_back("serialize" + name + "ArrayToJSON").c_str(), (char*)sig[1].c_str(), (void*)serializeArray},
			{(char*)names.emplace_back("read" + name + "ArrayFromJSON").c_str(), (char*)sig[2].c_str(), (void*)readArray},
			{(char*)names.emplace_back("read" + name + "FromJSON").c_str(), (char*)sig[3].c_str(), (void*)read},
		});
	}
	static void registerAll(JNIEnv* env) { registerAll(env, std::make_index_sequence<models[M].count>()); }
};

void registerModels(JNIEnv* env) {
	forEachModel([&](auto m) { ModelNatives<m>::registerAll(env); });
}

}  // namespace nativ
