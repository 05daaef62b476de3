package fr.selnora.engine

/** A patch that failed during the run, with its source and the selected patches that need it. */
class PatchFailure(val patchName: String, val sourceId: String, val requiredBy: List<String>, cause: Throwable) :
    Exception(cause.message, cause)
