/*
 * Collects the host, name, a context and the https choice; build takes the next id and saves the
 * new inverter with both flags false.
 */
package inverters;

import android.content.Context;

/**
 * Builds a new inverter and stores it through InverterRepository.
 */
public class InverterBuilder {
    private final String host;
    private final String name;
    private Context context;
    private boolean https;

    private InverterBuilder(Context context, String host, String name) {
        this.context = context;
        this.host = host;
        this.name = name;
    }

    public static InverterBuilder create(Context context, String host, String name) {
        return new InverterBuilder(context, host, name);
    }

    /**
     * build uses the last context given, either here or in create.
     */
    public InverterBuilder withContext(Context context) {
        this.context = context;
        return this;
    }

    public InverterBuilder useHttps(boolean https) {
        this.https = https;
        return this;
    }

    public Inverter build() {
        // Each call takes a fresh id, so calling build twice stores two inverters.
        return InverterRepository.save(context, new Inverter(InverterRepository.nextId(context), host, name, https, false, false));
    }
}
