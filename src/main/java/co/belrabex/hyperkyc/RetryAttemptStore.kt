package co.belrabex.hyperkyc

/** The per-transaction retry counts (attempts, face-not-present) kept by [CounterStore]. */
typealias RetryAttemptStore = CounterStore
