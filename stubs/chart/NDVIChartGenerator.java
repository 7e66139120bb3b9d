import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the original host's NDVI chart generator (NDVICHARTGENERATORDIR), run as
 * "java -jar NDVIChartGenerator.jar" with the options GenerateVCIProfile and
 * GenerateVCIProfileforPolygon pass. For each year of -inputYearRange and each week from
 * -inputBeginWeek to -inputEndWeek it finds the weekly raster <inputDataDirectory><year>/*_<week>_*.tif,
 * reads the value at the point (-cmdRetrieveNDVI) or the mean over the box (-cmdRetrieveNDVIBBox),
 * and writes the CSV of the values and a PNG line chart: MULTIPLE_MODE one line per year,
 * AVERAGE_MODE the median across the years, WEEK_MODE one line through the years, MIXTURE_MODE the
 * years and their median.
 */
public class NDVIChartGenerator {

	public static void main(String[] args) throws Exception {
		try {
			generate(args);
		} catch (Exception e) {
			System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			System.exit(1);
		}
	}

	static void generate(String[] args) throws Exception {
		Map<String, String> o = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].substring(1).toLowerCase(), args[i + 1]);
		String mode = o.get("mode");
		int begin = Integer.parseInt(o.get("inputbeginweek"));
		int end = Integer.parseInt(o.get("inputendweek"));
		boolean box = o.containsKey("inputxmin");
		String[] place = box ? new String[] { o.get("inputxmin"), o.get("inputymin"), o.get("inputxmax"), o.get("inputymax") }
				: new String[] { o.get("locationmode"), o.get("inputx"), o.get("inputy") };

		Map<String, double[]> lines = new LinkedHashMap<String, double[]>();
		PrintWriter csv = new PrintWriter(o.get("outputcsvpath"));
		csv.println("year,week,value");
		for (String year : o.get("inputyearrange").split(",")) {
			double[] values = new double[end - begin + 1];
			for (int week = begin; week <= end; week++) {
				values[week - begin] = retrieve(o, box, place, new File(o.get("inputdatadirectory") + year), week);
				if (!Double.isNaN(values[week - begin])) csv.println(year + "," + week + "," + values[week - begin]);
			}
			lines.put(year, values);
		}
		if (mode.equals("AVERAGE_MODE") || mode.equals("MIXTURE_MODE")) {
			double[] median = median(new ArrayList<double[]>(lines.values()), end - begin + 1);
			for (int w = 0; w < median.length; w++)
				if (!Double.isNaN(median[w])) csv.println("median," + (begin + w) + "," + median[w]);
			if (mode.equals("AVERAGE_MODE")) lines.clear();
			lines.put("median", median);
		}
		csv.close();
		if (mode.equals("WEEK_MODE")) {
			List<Double> all = new ArrayList<Double>();
			for (double[] values : lines.values()) for (double v : values) all.add(v);
			double[] through = new double[all.size()];
			for (int i = 0; i < through.length; i++) through[i] = all.get(i);
			lines.clear();
			lines.put(o.get("inputyearrange"), through);
		}
		draw(lines, Integer.parseInt(o.get("outputimagewidth")), Integer.parseInt(o.get("outputimageheight")), new File(o.get("outputchartpath")));
	}

	/** The value of one week's raster, NaN where there is none. */
	static double retrieve(Map<String, String> o, boolean box, String[] place, File dir, int week) throws Exception {
		File[] tifs = dir.listFiles((d, name) -> name.matches("[^_]+_" + week + "_.*\\.tif"));
		if (tifs == null || tifs.length == 0) return Double.NaN;
		List<String> cmd = new ArrayList<String>();
		cmd.add(o.get(box ? "cmdretrievendvibbox" : "cmdretrievendvi"));
		cmd.add(tifs[0].getPath());
		cmd.addAll(Arrays.asList(place));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
		return out.isEmpty() ? Double.NaN : Double.parseDouble(out);
	}

	static double[] median(List<double[]> years, int weeks) {
		double[] median = new double[weeks];
		for (int w = 0; w < weeks; w++) {
			double[] values = new double[years.size()];
			int n = 0;
			for (double[] year : years) if (!Double.isNaN(year[w])) values[n++] = year[w];
			Arrays.sort(values, 0, n);
			median[w] = n == 0 ? Double.NaN : n % 2 == 1 ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2;
		}
		return median;
	}

	static void draw(Map<String, double[]> lines, int width, int height, File png) throws Exception {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		int points = 1;
		for (double[] values : lines.values()) {
			points = Math.max(points, values.length);
			for (double v : values) if (!Double.isNaN(v)) { min = Math.min(min, v); max = Math.max(max, v); }
		}
		if (min > max) { min = 0; max = 1; }
		if (min == max) { min -= 1; max += 1; }
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int left = 60, right = width - 110, top = 20, bottom = height - 40;
		g.setColor(Color.BLACK);
		g.drawRect(left, top, right - left, bottom - top);
		g.drawString(String.format("%.1f", max), 5, top + 5);
		g.drawString(String.format("%.1f", min), 5, bottom);
		g.drawString("week", (left + right) / 2, height - 10);
		Color[] colors = { Color.BLUE, Color.RED, new Color(0, 140, 0), Color.MAGENTA, Color.ORANGE, Color.CYAN, Color.DARK_GRAY };
		int line = 0;
		for (Map.Entry<String, double[]> e : lines.entrySet()) {
			g.setColor(colors[line % colors.length]);
			g.setStroke(new BasicStroke(2));
			double[] v = e.getValue();
			int px = -1, py = -1;
			for (int i = 0; i < v.length; i++) {
				if (Double.isNaN(v[i])) { px = -1; continue; }
				int x = left + (points == 1 ? 0 : i * (right - left) / (points - 1));
				int y = bottom - (int) ((v[i] - min) / (max - min) * (bottom - top));
				if (px >= 0) g.drawLine(px, py, x, y);
				g.fillOval(x - 2, y - 2, 5, 5);
				px = x;
				py = y;
			}
			g.drawString(e.getKey(), right + 10, top + 15 + 15 * line++);
		}
		g.dispose();
		ImageIO.write(image, "png", png);
	}
}
