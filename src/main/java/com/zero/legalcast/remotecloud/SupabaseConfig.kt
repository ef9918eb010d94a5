package com.zero.legalcast.remotecloud

/**
 * The backend's address and publishable key come from a setting (the system properties
 * zero.supabase.url and zero.supabase.key); blank when unset, which the registry reports as not
 * configured.
 */
object SupabaseConfig {
    /**
     * The property is read on every access, so a value set after startup still takes effect.
     */
    val PROJECT_URL: String get() = System.getProperty("zero.supabase.url").orEmpty()
    val PUBLISHABLE_KEY: String get() = System.getProperty("zero.supabase.key").orEmpty()
}
