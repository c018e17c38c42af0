package com.renreren.cockpit.nativeapp.data

/** Counts of the items restored by a backup import. */
data class BackupImportSummary(val sessions: Int, val messages: Int, val notes: Int, val personas: Int)
