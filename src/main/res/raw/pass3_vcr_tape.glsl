#version 100
// The tape: bandwidth, noise, line jitter, flagging, dropouts, tracking and transport.
precision highp float;
varying vec2 vUv;
uniform sampler2D uTex;
uniform vec2 uRes;
uniform float uTime;
uniform float vcrFormat, tapeSpeed, generation, tbcLocked, flagging, dropouts, flutter, tracking, transportMode;

float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

void main() {
    if (vcrFormat < 0.5) {
        gl_FragColor = texture2D(uTex, vUv);
        return;
    }
    float line = floor(vUv.y * 480.0);
    vec2 uv = vUv;
    // a time-base corrector holds every line steady
    uv.x += (1.0 - tbcLocked) * (flutter * 0.006 * (hash(vec2(line, floor(uTime * 30.0))) - 0.5)
        + flagging * 0.06 * smoothstep(0.07, 0.0, uv.y));
    float off = abs(tracking - 0.5) * 2.0;
    float bad = off * smoothstep(0.02 + 0.12 * off, 0.0, abs(uv.y - fract(uTime * 0.07)));
    if (transportMode > 1.5)
        bad = max(bad, smoothstep(0.05, 0.0, abs(fract(uv.y + uTime * (transportMode > 2.5 ? 0.6 : -0.6)) - 0.5)));
    uv.x += bad * 0.03 * hash(vec2(line, uTime));
    // bandwidth, widest to narrowest: Quad, S-VHS, Hi8, Beta, VHS, audio cassette
    float bw = (vcrFormat < 1.5 ? 1.0 : vcrFormat < 2.5 ? 0.5 : vcrFormat < 3.5 ? 0.3 : vcrFormat < 4.5 ? 0.6
        : vcrFormat < 5.5 ? 0.8 : 3.0) * (1.0 + tapeSpeed * 0.6) * (1.0 + (generation - 1.0) * 0.5) / 480.0;
    vec3 c = vec3(0.0);
    for (float i = -2.0; i <= 2.0; i += 1.0) {
        c.x += texture2D(uTex, uv + vec2(i * bw, 0.0)).x;
        c.yz += texture2D(uTex, uv + vec2(i * bw * 3.0, 0.0)).yz;
    }
    c /= 5.0;
    float n = (0.01 + tapeSpeed * 0.04 + (generation - 1.0) * 0.03) * (hash(vUv * uRes + uTime) - 0.5);
    c += vec3(n + bad * (hash(vUv * uRes - uTime) - 0.3), n * 0.5, n * 0.5);
    if (hash(vec2(line, floor(uTime * 24.0))) > 1.0 - dropouts * 0.03 && hash(vec2(floor(uv.x * 12.0), line)) > 0.5) c.x = 1.0;
    gl_FragColor = vec4(c, 1.0);
}
