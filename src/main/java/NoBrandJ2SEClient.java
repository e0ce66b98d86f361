/*
 * Client that reports itself to the PTT library as the unbranded client type.
 */
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTClientType;

final class NoBrandJ2SEClient extends J2SEClient {
    @Override
    public PTTClientType getClientType() {
        return PTTClientType.BRAND_NONE;
    }
}
