#version 100
// Decodes Y, I, Q back to RGB as a receiver of the chosen standard does.
precision highp float;
varying vec2 vUv;
uniform sampler2D uTex;
uniform vec2 uRes;
uniform float standard, palDelayLine, chromaBleed, edgeRing, hanover;

void main() {
    float lines = standard < 0.5 ? 525.0 : standard < 2.5 ? 625.0 : 405.0;
    float line = floor(vUv.y * lines);
    vec2 px = vec2(1.0 / uRes.x, 0.0);
    float y = texture2D(uTex, vUv).x;
    y += edgeRing * 1.5 * (y - 0.5 * (texture2D(uTex, vUv - 2.0 * px).x + texture2D(uTex, vUv + 2.0 * px).x));
    vec2 cuv = vUv;
    // SECAM sends one colour difference a line: both hold for a pair of lines
    if (standard > 1.5 && standard < 2.5) cuv.y = (floor(line / 2.0) * 2.0 + 0.5) / lines;
    vec2 iq = vec2(0.0);
    for (float i = 0.0; i < 4.0; i += 1.0) iq += texture2D(uTex, cuv - px * i * chromaBleed * 8.0).yz;
    iq = (iq / 4.0 - 0.5) / 0.8;
    // PAL without its delay line: Hanover bars, the hue swinging one way and back line by line
    if (standard > 0.5 && standard < 1.5 && palDelayLine < 0.5) {
        float a = hanover * 0.6 * (mod(line, 2.0) * 2.0 - 1.0);
        iq = mat2(cos(a), sin(a), -sin(a), cos(a)) * iq;
    }
    vec3 rgb = mat3(1.0, 1.0, 1.0, 0.956, -0.272, -1.106, 0.621, -0.647, 1.703) * vec3(y, iq);
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0);
}
