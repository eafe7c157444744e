package expo.modules.kotlin.records

/** Stand-in for Expo's records: a JS map becomes a Record through its [Field] fields. */
interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
