/*
 * Holds a state as LiveData and changes it only by running queued actions one at a time in an
 * actor coroutine. Each action's class selects a transition, which runs a command block on the
 * current state and returns the next state. Commands can queue further actions, conversions or
 * errors; these run after the current transition returns, not inside it. Each new state is posted
 * to observers on the main thread. create runs the builder, adds the built-in ChangeState and
 * Error handlers, and can queue an initial action.
 */
package nl.zalretor.statemachine.base

import android.arch.lifecycle.LiveData
import android.os.Handler
import android.os.Looper
import kotlin.properties.Delegates
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.actor
import nl.zalretor.App
import timber.log.Timber

class StateMachine<TAction : BaseAction, TState : BaseState>
private constructor(
	private val scope: CoroutineScope,
	initialState: TState,
	private val transitions: Map<KClass<out BaseAction>, Transition<BaseAction, TState, *>>
) : LiveData<TState>() {

	/**
	 * Sets the value directly, so the machine must be built on the main thread, as LiveData's
	 * setValue requires.
	 */
	init {
		this.value = initialState
	}

	/**
	 * With unbounded capacity, trySend does not fail for a full buffer, and actions are handled
	 * strictly one after another in send order.
	 */
	private val actionsQueue = scope.actor<BaseAction>(capacity = Int.MAX_VALUE) { // 'for' loop is ok for actors
		for (action in channel) {
			Timber.tag(TAG).d("-- action ${action.javaClass.canonicalName?.replace(App.getApp().packageName + ".", "")}")
			// The lookup uses the exact runtime class, so a subclass needs its own entry.
			val transition = transitions[action::class]
			if (transition == null) {
				// Throwing here ends the actor loop, and actions queued after this one are not
				// handled.
				throw IllegalStateException("Action ${action.javaClass} has no handler")
			} else {
				val dbgPrevState = currentState.toString()
				@Suppress("UNCHECKED_CAST")
				currentState = transition.invoke(this@StateMachine as StateMachine<BaseAction, TState>, action, currentState)
				Timber.tag(TAG).d("---- state $dbgPrevState => ${currentState.toString()}")
			}
		}
	}

	/**
	 * Every assignment, including one equal to the old state, is pushed to LiveData observers, on
	 * the main thread, where LiveData must be set.
	 */
	private var currentState: TState by Delegates.observable(initialState) { _, _, newValue -> mainHandler.post { value = newValue } }

	/**
	 * The conversion is queued as an action, so it reads the state as it stands when it is
	 * dequeued.
	 */
	private fun changeState(converter: (TState) -> TState) {
		actionsQueue.trySend(BaseAction.ChangeState<TState>(converter))
	}

	private fun processError(failure: Failure, converter: (TState) -> TState) {
		actionsQueue.trySend(BaseAction.Error<TState>(failure, converter))
	}

	private fun dumpTransitions(): String {
		val result = StringBuilder()

		for (k in transitions.keys) {
			result.append(k).append(", ")
		}

		return result.toString()
	}

	fun process(action: TAction) {
		// Queued at once, not from a launched coroutine, so actions keep the order of the calls.
		actionsQueue.trySend(action)
	}

	class Command<TAction : BaseAction, TState : BaseState, TCommand : TAction>
	constructor(private val stateMachine: StateMachine<TAction, TState>, val action: TCommand, val state: TState) {
		fun changeState(converter: (TState) -> TState) = stateMachine.changeState(converter)
		fun processAction(action: TAction) = stateMachine.process(action)
		fun processError(failure: Failure, converter: (TState) -> TState = { it }) =
			stateMachine.processError(failure, converter)
		/**
		 * In strict mode a failed condition is queued as an Error for the machine's error handler
		 * and the state is kept; the queue goes on.
		 */
		fun changeState(condition: (TState) -> Boolean, strict: Boolean = true, converter: (TState) -> TState) =
			stateMachine.changeState { current ->
				// Only convert when the condition holds; in strict mode a mismatch is an error
				if (condition(current)) converter(current)
				else if (strict) {
					// This Error is queued behind the running ChangeState, so the error handler
					// sees the state that this block returns.
					processError(Failure.UnexpectedException(IllegalStateException("State $current does not meet the condition")))
					current
				} else current
			}
	}

	class Transition<TAction : BaseAction, TState : BaseState, TCommand : TAction>
	constructor(private val command: Command<TAction, TState, TCommand>.() -> TState) {
		@Suppress("UNCHECKED_CAST")
		operator fun invoke(stateMachine: StateMachine<TAction, TState>, action: TAction, state: TState): TState {
			// The cast holds because the map key is the action's own class.
			return command.invoke(Command(stateMachine, action as TCommand, state))
		}
	}

	class Builder<TAction : BaseAction, TState : BaseState> internal constructor() {
		private val transitions = mutableMapOf<KClass<out BaseAction>, Transition<BaseAction, TState, *>>()

		fun build() : Map<KClass<out BaseAction>, Transition<BaseAction, TState, *>> {
			// Always registered, and it replaces any user mapping for ChangeState, because
			// changeState depends on it.
			transitions[BaseAction.ChangeState::class] =
				Transition<BaseAction, TState, BaseAction.ChangeState<TState>> { action.converter(state) }

			// The default handler applies the error's converter, which defaults to identity, so
			// the state is kept.
			if (!transitions.containsKey(BaseAction.Error::class)) {
				onError { action.converter(state) }
			}

			return transitions.toMap()
		}

		/**
		 * The reified type becomes the key; for example, on<Load> { ... } maps Load::class.
		 */
		inline fun <reified TCommand : TAction> on(noinline command: StateMachine.Command<TAction, TState, TCommand>.() -> TState) {
			on(TCommand::class, StateMachine.Transition(command))
		}

		fun onError(command: StateMachine.Command<BaseAction, TState, BaseAction.Error<TState>>.() -> TState) {
			transitions[BaseAction.Error::class] = StateMachine.Transition(command)
		}

		var onInit: (TState.() -> TAction)? = null

		fun onInit(state: TState.() -> TAction) {
			onInit = state
		}

		@Suppress("UNCHECKED_CAST")
		fun <TCommand : TAction> on(actionClass: KClass<TCommand>, transition: Transition<TAction, TState, TCommand>) {
			transitions[actionClass as KClass<out BaseAction>] = transition as Transition<BaseAction, TState, *>
		}
	}

	companion object {
		const val TAG = "SM"
		/**
		 * A single main-looper Handler is shared by every machine for posting states.
		 */
		private val mainHandler = Handler(Looper.getMainLooper())

		fun <TAction : BaseAction, TState : BaseState> create(
			scope: CoroutineScope = GlobalScope,
			initialState: TState,
			builder: Builder<TAction, TState>.() -> kotlin.Unit
		): StateMachine<TAction, TState> {
			val b = Builder<TAction, TState>()
			b.builder()
			val result = StateMachine<TAction, TState>(scope, initialState, b.build())
			// The initial action is derived from initialState and queued before create returns, so
			// it precedes later process calls.
			b.onInit?.let { onInit -> onInit(initialState)?.let { action -> result.process(action) } }
			return result
		}
	}
}
