/*
 * The SDK's object graph. A type is resolved by its full generic name: a value bound at start
 * (context, configs, stores), else the implementation bound to an abstract type, else a concrete
 * class of the SDK built through its @Inject constructor (or its widest one), each parameter
 * resolved the same way. Everything but use cases (unless @Singleton) is kept once built.
 * A dagger.Lazy<X> resolves X when first asked. [inject] fills the @Inject fields of an object by their declared types; this is what the
 * components' inject(...) does.
 */
package vng.com.sdk.internal.core.di

import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import vng.com.sdk.internal.core.helper.Logger2

class Graph {
    private val instances = ConcurrentHashMap<String, Any>()
    private val providers = ConcurrentHashMap<String, () -> Any?>()
    private val implementations = ConcurrentHashMap<String, String>()

    fun <T : Any> bindInstance(key: String, value: T) {
        instances[key] = value
    }

    fun bindInstance(type: Class<*>, value: Any) = bindInstance(type.name, value)

    fun bindProvider(type: Class<*>, provider: () -> Any?) {
        providers[type.name] = provider
    }

    /** Binds an abstract type to the class that implements it (given by name). */
    fun bindImplementation(type: String, implementation: String) {
        implementations[type] = implementation
    }

    fun <T> get(type: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return resolve(type) as T
    }

    fun resolveOrNull(type: Type): Any? = try {
        resolve(type)
    } catch (e: UnresolvedBindingException) {
        null
    }

    fun resolve(type: Type): Any {
        val key = type.typeName
        instances[key]?.let { return it }
        providers[key]?.let { provider ->
            val value = provider() ?: throw UnresolvedBindingException(key)
            instances[key] = value
            return value
        }
        val raw = rawClass(type) ?: throw UnresolvedBindingException(key)
        if (raw == dagger.Lazy::class.java && type is ParameterizedType) {
            val target = type.actualTypeArguments[0]
            val holder = lazy { resolve(target) }
            return dagger.Lazy { holder.value }
        }
        val implName = implementations[raw.name]
        val target = if (implName != null) {
            try {
                Class.forName(implName)
            } catch (e: ClassNotFoundException) {
                throw UnresolvedBindingException("$key (implementation $implName is not in the build)")
            }
        } else raw
        if (target.isInterface || Modifier.isAbstract(target.modifiers) || !target.name.startsWith(OWN_PACKAGE)) {
            throw UnresolvedBindingException(key)
        }
        val value = construct(target)
        if (!target.name.contains(".domain.usecases.") || target.isAnnotationPresent(Singleton::class.java)) {
            instances.putIfAbsent(key, value)
            return instances[key]!!
        }
        return value
    }

    private fun construct(type: Class<*>): Any {
        val constructors = type.declaredConstructors.filter { c ->
            c.parameterTypes.none { it.name == "kotlin.jvm.internal.DefaultConstructorMarker" }
        }
        val constructor: Constructor<*> = constructors.firstOrNull { it.isAnnotationPresent(Inject::class.java) }
            ?: constructors.maxByOrNull { it.parameterCount }
            ?: throw UnresolvedBindingException(type.name)
        constructor.isAccessible = true
        val args = constructor.genericParameterTypes.map { resolveOrNull(it) }.toTypedArray()
        return constructor.newInstance(*args)
    }

    /** Fills every @Inject field of [target] (its class and superclasses) that has a binding. */
    fun inject(target: Any) {
        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (!field.isAnnotationPresent(Inject::class.java)) continue
                val value = resolveOrNull(field.genericType)
                if (value == null) {
                    Logger2.log2.warn(Logger2.LogCategory.Default, "No binding for ${field.genericType.typeName} in ${type.simpleName}")
                    continue
                }
                field.isAccessible = true
                field.set(target, value)
            }
            type = type.superclass
        }
    }

    private fun rawClass(type: Type): Class<*>? = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as? Class<*>
        else -> null
    }

    private companion object {
        /** Only the SDK's own classes are built by the graph; anything else must be bound. */
        const val OWN_PACKAGE = "vng.com.sdk."
    }

    class UnresolvedBindingException(key: String) : RuntimeException("No binding for $key")
}
