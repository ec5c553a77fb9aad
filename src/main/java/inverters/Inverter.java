/*
 * Holds one stored inverter: a fixed id, host, name and scheme, plus two flags that change only
 * through Editor. Editor copies the flags when it is created, setFlags changes the copies, and
 * apply writes them back and saves the whole inverter through InverterRepository. Options reads
 * the live field, so it sees an applied change at once.
 */
package inverters;

import android.content.Context;

import java.io.Serializable;

/**
 * An inverter on the local network, reached at its host over HTTP or HTTPS. Stored by
 * InverterRepository; equal when the ids are.
 */
public class Inverter implements Serializable {
    /**
     * Id -1 with empty strings stands for no inverter; ids from nextId start at 1.
     */
    public static final Inverter NONE = new Inverter(-1, "", "", false, false, false);

    /**
     * Package-private so that InverterRepository.save can read the fields directly.
     */
    final long id;
    final String host;
    final String name;
    final boolean https;
    boolean flagged;
    boolean showRepeatedErrors;

    Inverter(long id, String host, String name, boolean https, boolean flagged, boolean showRepeatedErrors) {
        this.id = id;
        this.host = host;
        this.name = name;
        this.https = https;
        this.flagged = flagged;
        this.showRepeatedErrors = showRepeatedErrors;
    }

    public long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public boolean useHttps() {
        return https;
    }

    /**
     * True once an answer of this inverter held errors.
     */
    public boolean isFlagged() {
        return flagged;
    }

    public Options getOptions() {
        return new Options();
    }

    public Editor edit(Context context) {
        return new Editor(context);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two objects for the same stored inverter are equal even when
        // their flags differ.
        return o instanceof Inverter && ((Inverter) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    public interface InverterListener {
        void onInverterChanged(Inverter inverter);
    }

    public class Options {
        public boolean showRepeatedErrors() {
            return showRepeatedErrors;
        }
    }

    public class Editor {
        private final Context context;
        /**
         * Taken from the inverter when the Editor is created; without setFlags, apply saves the
         * current flags unchanged.
         */
        private boolean newFlagged = flagged;
        private boolean newShowRepeatedErrors = showRepeatedErrors;

        Editor(Context context) {
            this.context = context;
        }

        public Editor setFlags(boolean flagged, boolean showRepeatedErrors) {
            newFlagged = flagged;
            newShowRepeatedErrors = showRepeatedErrors;
            return this;
        }

        public void apply() {
            flagged = newFlagged;
            showRepeatedErrors = newShowRepeatedErrors;
            InverterRepository.save(context, Inverter.this);
        }
    }
}
