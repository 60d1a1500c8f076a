/*
 * Traces the route to one host hop by hop, sending single pings with increasing TTL through
 * Utils.ping and parsing their text output with regular expressions. A line naming an intermediate
 * sender gets a follow-up ping to that address for the row's time; a reply line from the target,
 * or empty output, ends the trace. The trace runs at most once per instance, and its text is read
 * through getOutput.
 */
package com.rendario.galabasesdk.galalog.network;

import com.rendario.galabasesdk.galalog.netdiagnose.LDNetPing;
import com.rendario.galabasesdk.galalog.netdiagnose.Utils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerouteTask implements Runnable {

    /**
     * Captures the dotted IPv4 address after "From ", which the loop treats as an intermediate
     * hop.
     */
    private static final String MATCH_TRACE_IP = "(?<=From )(?:[0-9]{1,3}\\.){3}[0-9]{1,3}";
    /**
     * Captures whatever lies between "from " and ": icmp_seq=1 ttl=", which the loop treats as the
     * reply from the target itself.
     */
    private static final String MATCH_PING_IP = "(?<=from ).*(?=: icmp_seq=1 ttl=)";
    /**
     * Greedy up to the last "ms", so "time=12.3 ms" yields "12.3 ms".
     */
    private static final String MATCH_PING_TIME = "(?<=time=).*ms";

    /**
     * Guards run so that only the first call traces; later calls only log.
     */
    private final AtomicBoolean taskExecuted = new AtomicBoolean(false);
    private final String host;
    /**
     * Empty until the trace finishes; volatile so a thread other than the one that ran the trace
     * sees the finished text.
     */
    private volatile String output = "";

    public TracerouteTask(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (taskExecuted.compareAndSet(false,true)){
            output = traceRoute(host);
        }else{
            GalaLogManager.i("zcx","trace route has been performed");
        }
    }

    public String getOutput() {
        return output;
    }

    private String traceRoute(String host) {
        final Pattern patternTraceIp = Pattern.compile(MATCH_TRACE_IP);
        final Pattern patternPingIp = Pattern.compile(MATCH_PING_IP);
        final Pattern patternPingTime = Pattern.compile(MATCH_PING_TIME);
        StringBuilder sb = new StringBuilder("traceroute to ")
                .append(host).append('\n');
        String line;
        int maxTTL = 30;
        int ttl = 1;
        boolean flag = true;
        Matcher matcherTraceIp = null;
        Matcher matcherPingIp;
        Matcher matcherPingTime;
        // TTL runs from 1 to 29 because the bound is exclusive; reaching it ends the trace without
        // a final row.
        while (flag&&ttl<maxTTL){
            line = Utils.ping(host,1,ttl);
            matcherTraceIp = patternTraceIp.matcher(line);
            if (matcherTraceIp.find()){
                String ip = matcherTraceIp.group();
                // Second ping to the hop itself supplies the row's time; empty output is taken as
                // an unreachable hop and ends the trace.
                String pingLine = Utils.ping(LDNetPing.findHost(ip),1);
                if (!pingLine.isEmpty()){
                    sb.append(ttl).append("\t\t").append(ip).append("\t\t");
                    matcherPingTime = patternPingTime.matcher(pingLine);
                    if (matcherPingTime.find()){
                        sb.append(matcherPingTime.group());
                    }else {
                        sb.append("timeout");
                    }
                    sb.append("\t");
                }else {
                    sb.append("unknown ip or network error\n");
                    flag = false;
                }
            }else {
                matcherPingIp = patternPingIp.matcher(line);
                if (matcherPingIp.find()){
                    String ip = matcherPingIp.group();
                    matcherPingTime = patternPingTime.matcher(line);
                    if (matcherPingTime.find()){
                        String time = matcherPingTime.group();
                        sb.append(ttl).append("\t\t").append(ip).append("\t\t").append(time).append("\t");
                    }
                    flag = false;
                }else if (!line.isEmpty()){
                    sb.append(ttl).append("\t\t timeout \t");
                }else {
                    sb.append("unknown host or network error\t");
                    flag = false;
                }
            }
            ttl++;
            sb.append('\n');
        }
        return sb.toString();
    }
}
