package events;

/** Posted when the preferences screen closes: subscribers read the preferences again. */
public class PreferenceChangeEvent {
}
