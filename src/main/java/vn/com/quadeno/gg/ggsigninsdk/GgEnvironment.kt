package vn.com.quadeno.gg.ggsigninsdk

/**
 * The service environments the SDK posts its analytics and QoS events to.
 */
enum class GgEnvironment {
    DEVELOPMENT,
    SANDBOX,
    PRODUCTION
}
