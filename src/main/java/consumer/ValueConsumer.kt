/*
 * Accepts values either immediately or through a suspending process call.
 */
package consumer

interface ValueConsumer {
  fun accept(value: Any?)
  suspend fun process(value: Any?)
}
