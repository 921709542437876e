package com.lordalio.readings;

import com.lordalio.sysitems.sys.types.DataPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.simple.JSONObject;

/**
 * A waveform of a dynamic point in one reading: its samples, taken at the sample rate (per second).
 */
public class ReadingWaveform {

	private final JSONObject row;
	private final double[] samples;

	/** row: the reading_waveform row; its samples (comma-separated numbers) are taken out of it. */
	public ReadingWaveform(JSONObject row) {
		String text = ((String) row.remove("samples")).trim();
		samples = text.isEmpty() ? new double[0] : Arrays.stream(text.split("\\s*,\\s*")).mapToDouble(Double::parseDouble).toArray();
		this.row = row;
	}

	/** The row's fields without the samples. */
	public JSONObject toJson() {
		return row;
	}

	public double getSampleRate() {
		return ((Number) row.get("sampleRate")).doubleValue();
	}

	public double[] getSamples() {
		return samples;
	}

	/**
	 * The amplitude spectrum: frequency (Hz) and the amplitude of each sine component, by a radix-2 FFT of the samples
	 * padded with zeros to a power of two.
	 */
	public List<DataPoint> getFFTDataPoints() {
		int n = 1;
		while (n < samples.length) {
			n <<= 1;
		}
		double[] re = Arrays.copyOf(samples, n);
		double[] im = new double[n];
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i];
				re[i] = re[j];
				re[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			for (int k = 0; k < len / 2; k++) {
				double wr = Math.cos(-2 * Math.PI * k / len);
				double wi = Math.sin(-2 * Math.PI * k / len);
				for (int a = k; a < n; a += len) {
					int b = a + len / 2;
					double xr = re[b] * wr - im[b] * wi;
					double xi = re[b] * wi + im[b] * wr;
					re[b] = re[a] - xr;
					im[b] = im[a] - xi;
					re[a] += xr;
					im[a] += xi;
				}
			}
		}
		List<DataPoint> points = new ArrayList<DataPoint>();
		for (int k = 0; k <= n / 2 && samples.length > 0; k++) {
			points.add(new DataPoint(k * getSampleRate() / n, Math.hypot(re[k], im[k]) * (k == 0 || k == n / 2 ? 1 : 2) / samples.length));
		}
		return points;
	}

	/** The samples as a 16-bit mono WAV at the sample rate, scaled to full range by the largest sample. */
	public byte[] getAudioBytes() {
		double peak = 0;
		for (double s : samples) {
			peak = Math.max(peak, Math.abs(s));
		}
		ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (double s : samples) {
			pcm.putShort((short) Math.round(peak == 0 ? 0 : s / peak * Short.MAX_VALUE));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), new AudioFormat((float) getSampleRate(), 16, 1, true, false),
					samples.length), AudioFileFormat.Type.WAVE, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
