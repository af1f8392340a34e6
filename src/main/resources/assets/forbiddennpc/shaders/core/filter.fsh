#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform vec2 Texel;
uniform float Mode;
uniform float Radius;
uniform float Saturation;
uniform float Brightness;
uniform float Contrast;
uniform float Hue;
uniform vec4 Tint;

in vec2 texCoord;

out vec4 fragColor;

// Mode 0: colour filter of the element (hue, saturation, brightness, contrast, tint).
// Mode 1: soft silhouette (glow / shadow) in the tint colour, blurred over Radius pixels.
// Mode 2: outline in the tint colour, Radius pixels wide.
void main() {
    vec4 c = texture(Sampler0, texCoord);
    if (Mode < 0.5) {
        vec3 k = vec3(0.57735);
        vec3 rgb = c.rgb * cos(Hue) + cross(k, c.rgb) * sin(Hue) + k * dot(k, c.rgb) * (1.0 - cos(Hue));
        float grey = dot(rgb, vec3(0.299, 0.587, 0.114));
        rgb = mix(vec3(grey), rgb, Saturation) * Brightness;
        rgb = (rgb - 0.5) * Contrast + 0.5;
        rgb = mix(rgb, rgb * Tint.rgb, Tint.a);
        fragColor = vec4(clamp(rgb, 0.0, 1.0), c.a) * ColorModulator;
        return;
    }
    float sum = c.a;
    float most = c.a;
    for (int ring = 1; ring <= 2; ring++) {
        for (int i = 0; i < 8; i++) {
            float a = float(i) * 0.785398;
            vec2 off = vec2(cos(a), sin(a)) * Radius * float(ring) * 0.5 * Texel;
            float s = texture(Sampler0, texCoord + off).a;
            sum += s;
            most = max(most, s);
        }
    }
    float alpha = Mode < 1.5 ? sum / 17.0 : most;
    fragColor = vec4(Tint.rgb, alpha * Tint.a) * ColorModulator;
}
