/*
 * Describes a peer by name, ip and socket port. Name and ip can be changed after creation, while
 * the port is fixed by the constructor.
 */
package ru.norvilio.norvilio.light;

/**
 * One peer of the local network as the kassa sees it: the name it logged in with, its ip and the
 * port of its socket. MONITOR_COOK stands for the monitors, whose replies come through the kassa's
 * own client connections (to MON_PORT) and not through the kassa server.
 */
public class SocketKlient {
    /**
     * One shared instance; since name and ip have setters, a change made through it is seen by
     * every user of MONITOR_COOK.
     */
    public static final SocketKlient MONITOR_COOK = new SocketKlient(Constants.MON_COOK, Constants.MON_PORT);

    private String name;
    private String ip;
    private final int portSocket;

    public SocketKlient(String name, int portSocket) {
        this.name = name;
        this.portSocket = portSocket;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPortSocket() {
        return portSocket;
    }
}
