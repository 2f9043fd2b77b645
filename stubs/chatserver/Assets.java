/*
 * Stand-in chat server for ChatApp: the resources it serves, built in code. The language pack is read
 * from lang.txt (one "id=text" line a string); the skin, the emoticon images and the notification tones
 * are made here, in the formats the client reads (TlvReader elements: tag byte, BER length, content).
 */
package chatserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class Assets
{
	private static byte[] languagePack, skin;

	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	/** long CRC32(data), int 0, int length, data; data = int count, {short id, UTF text}*. */
	static synchronized byte[] languagePack() throws IOException
	{
		if (languagePack == null)
		{
			InputStream in = Assets.class.getResourceAsStream("lang.txt");
			if (in == null)
				in = new FileInputStream(new File("stubs/chatserver/lang.txt"));
			List<String> lines = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
				for (String line; (line = r.readLine()) != null; )
					if (line.indexOf('=') > 0 && !line.startsWith("#"))
						lines.add(line);
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(data);
			d.writeInt(lines.size());
			for (String line : lines)
			{
				int eq = line.indexOf('=');
				d.writeShort(Integer.parseInt(line.substring(0, eq).trim()));
				d.writeUTF(line.substring(eq + 1).replace("\\n", "\n"));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(out);
			o.writeLong(Hub.crc(data.toByteArray()));
			o.writeInt(0);
			o.writeInt(data.size());
			data.writeTo(o);
			languagePack = out.toByteArray();
		}
		return languagePack;
	}

	/**
	 * The plainest skin Palette takes: MXS\1, then element 96 holding the boolean 0, the tones m1..m4
	 * (162), a few colours (165) and the base styles, type 0, of widget kinds 0..12 (168). Kind 0 (titles)
	 * is white on blue, kind 9 (a chat's title; its colour is the headings') dark blue on pale blue, kinds 2 (the highlight) and 10 (the selected tab) black on light blue and kind 11 (a tab
	 * with unread messages) black on orange; the rest black text
	 * with no background. Image 0 (163) is the icon sheet, see icons().
	 */
	static synchronized byte[] skin()
	{
		if (skin == null)
		{
			List<byte[]> tones = new ArrayList<>();
			int[] pitch = { 880, 660, 990, 1320 };
			for (int i = 0; i < 4; i++)
				tones.add(tlv(110, str("m" + (i + 1)), str(""), tlv(4, wav(pitch[i])), str("audio/x-wav")));
			int[][] colours = { { 0, 0x000000 }, { 4, 0x333333 }, { 5, 0x999999 }, { 10, 0x999999 }, { 28, 0x999999 },
					{ 30, 0x2160BF }, { 31, 0x3D76F7 }, { 32, 0x0C2456 }, { 33, 0x8F8F8F }, { 34, 0xBFBFBF },
					{ 35, 0x808080 }, { 36, 0x2160BF }, { 37, 0xFFFFFF }, { 38, 0x2160BF } };
			List<byte[]> map = new ArrayList<>();
			for (int[] c : colours)
				map.add(tlv(98, num(10, c[0]), num(2, c[1])));
			List<byte[]> styles = new ArrayList<>();
			for (int kind = 0; kind <= 12; kind++)
			{
				boolean title = kind == 0;
				int fill = title ? 0xFF2160BF : kind == 9 ? 0xFFDCE6F5 : kind == 2 || kind == 10 ? 0xFFBFD4FF : kind == 11 ? 0xFFFFB050 : 0;
				byte[] node = cat(num(10, kind), num(2, title ? 0xFFFFFF : kind == 9 ? 0x1A4D80 : 0x000000));
				if (fill != 0)
					node = cat(node, tlv(165, tlv(160, num(2, 0xFF0C2456)), tlv(163, num(2, fill)), tlv(165, num(2, 0xFF0C2456))));
				styles.add(tlv(99, node));
			}
			byte[] body = cat(tlv(1, new byte[] { 0 }), tlv(162, tones.toArray(new byte[0][])),
					tlv(163, tlv(108, num(10, 0), tlv(4, png(icons())), num(2, ICON), num(2, ICON))), tlv(165, map.toArray(new byte[0][])),
					tlv(168, tlv(97, num(128, 0), tlv(163, styles.toArray(new byte[0][])))));
			skin = cat(new byte[] { 'M', 'X', 'S', 1 }, tlv(96, body));
		}
		return skin;
	}

	/** One emoticon as Emoticon.load reads it: MXF\1, then 97 {12 code, 12 description, 2 columns, 2 rows, 2 delay ms, 4 PNG}. */
	static byte[] emoticon(String code, int h)
	{
		h = Math.max(8, Math.min(h, 64));
		BufferedImage img = new BufferedImage(h, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// the mouth follows the code: '(' or '[' frowns, 'o'/'O' is open, anything else smiles
		face(g, 0, 0, h, new Color(0xFFD23C), code.indexOf('(') >= 0 || code.indexOf('[') >= 0 ? '('
				: code.indexOf('o') >= 0 || code.indexOf('O') >= 0 ? 'o' : ')');
		g.dispose();
		return cat(new byte[] { 'M', 'X', 'F', 1 }, tlv(97, str(code), str(code), num(2, 1), num(2, 1), num(2, 0), tlv(4, png(img))));
	}

	/** A face h wide at x, y: mouth '(' frowns, 'o' is open, '-' is flat, anything else smiles. */
	private static void face(Graphics2D g, int x, int y, int h, Color fill, char mouth)
	{
		g.setColor(fill);
		g.fillOval(x, y, h - 1, h - 1);
		g.setColor(new Color(0x5A3C00));
		g.setStroke(new BasicStroke(Math.max(1f, h / 12f)));
		g.drawOval(x, y, h - 1, h - 1);
		int eye = Math.max(1, h / 8);
		g.fillOval(x + h * 3 / 10, y + h * 3 / 10, eye, eye);
		g.fillOval(x + h * 6 / 10, y + h * 3 / 10, eye, eye);
		if (mouth == '(')
			g.drawArc(x + h / 4, y + h * 6 / 10, h / 2, h / 3, 0, 180);
		else if (mouth == 'o')
			g.drawOval(x + h * 4 / 10, y + h * 6 / 10, h / 5, h / 5);
		else if (mouth == '-')
			g.drawLine(x + h / 3, y + h * 7 / 10, x + h * 2 / 3, y + h * 7 / 10);
		else
			g.drawArc(x + h / 4, y + h * 3 / 8, h / 2, h * 3 / 8, 200, 140);
	}

	/** The icon frames' size; the sheet holds 16 x 6 of them, numbered row by row from 0. */
	private static final int ICON = 12;

	/**
	 * Image 0, the icon frames the client numbers from sprite index 0: at each contact type's base (0, 4,
	 * 40, 44, 48, 53; Contact.getIconIndex) a dot for online +0 (green), away +1 (yellow), offline +2
	 * (grey), an invitation +3 (a blue ring) and busy +18 (red); 29 the selected chat tab (a speech
	 * bubble); 12 a ticked box and 13 an empty one (check boxes and choices, FormItem.setChecked); 81..95
	 * moods 1..15 (a face, its colour and mouth by mood). The other frames are blank.
	 */
	private static BufferedImage icons()
	{
		BufferedImage img = new BufferedImage(16 * ICON, 6 * ICON, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int[] colours = { 0x2EB82E, 0xF0B400, 0x9A9A9A, 0x3D76F7, 0xE02020 };
		for (int base : new int[] { 0, 4, 40, 44, 48, 53 })
			for (int i = 0; i < 5; i++)
			{
				int f = base + (i < 4 ? i : 18), x = f % 16 * ICON + 2, y = f / 16 * ICON + 2;
				g.setColor(new Color(colours[i]));
				g.setStroke(new BasicStroke(2f));
				if (i == 3)
					g.drawOval(x, y, ICON - 5, ICON - 5);
				else
					g.fillOval(x, y, ICON - 4, ICON - 4);
			}
		int x = 29 % 16 * ICON, y = 29 / 16 * ICON;
		g.setColor(Color.WHITE);
		g.fillRoundRect(x, y + 1, ICON - 1, ICON * 2 / 3, 4, 4);
		g.setColor(new Color(0x2160BF));
		g.fillPolygon(new int[] { x + 2, x + 6, x + 2 }, new int[] { y + ICON * 2 / 3, y + ICON * 2 / 3, y + ICON - 1 }, 3);
		g.setStroke(new BasicStroke(1f));
		g.drawRoundRect(x, y + 1, ICON - 1, ICON * 2 / 3, 4, 4);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(12 * ICON + 1, 1, ICON - 3, ICON - 3);
		g.drawRect(13 * ICON + 1, 1, ICON - 3, ICON - 3);
		g.drawPolyline(new int[] { 12 * ICON + 3, 12 * ICON + 5, 12 * ICON + 8 }, new int[] { 6, 8, 3 }, 3);
		// moods 1..15: Angry, Excited, Grumpy, Happy, In love, Invincible, Sad, Hot, Sick, Sleepy, Bored,
		// Cold, Confused, Hungry, Stressed
		String mouths = "(o())))o(--o-o(";
		for (int m = 1; m <= 15; m++)
			face(g, (80 + m) % 16 * ICON, (80 + m) / 16 * ICON, ICON, Color.getHSBColor(m / 15f, 0.7f, 1f), mouths.charAt(m - 1));
		g.dispose();
		return img;
	}

	/** An avatar scaled to size x size as PNG; the stored bytes when they are no image; nothing when none. */
	static byte[] avatar(byte[] data, int size)
	{
		if (data == null)
			return new byte[0];
		try
		{
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null || size <= 0)
				return data;
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, size, size, null);
			g.dispose();
			return png(img);
		}
		catch (IOException e)
		{
			return data;
		}
	}

	private static byte[] png(BufferedImage img)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** 0.15 s of a sine tone, 8 kHz, 8-bit mono WAV. */
	private static byte[] wav(int hz)
	{
		int n = 1200;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
		le(out, 36 + n, 4);
		out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 8000, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
		le(out, n, 4);
		for (int i = 0; i < n; i++)
			out.write(128 + (int)(90 * Math.sin(2 * Math.PI * hz * i / 8000.0) * Math.min(1.0, (n - i) / 200.0)));
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes)
	{
		for (int i = 0; i < bytes; i++)
			out.write(v >> (8 * i));
	}

	// ---- TLV: tag byte, length (below 0x80 itself, else 0x80|n then n big-endian bytes), content

	static byte[] tlv(int tag, byte[]... parts)
	{
		byte[] content = cat(parts);
		int n = content.length;
		byte[] len = n < 0x80 ? new byte[] { (byte)n } : n < 0x10000 ? new byte[] { (byte)0x82, (byte)(n >> 8), (byte)n }
				: new byte[] { (byte)0x84, (byte)(n >> 24), (byte)(n >> 16), (byte)(n >> 8), (byte)n };
		return cat(new byte[] { (byte)tag }, len, content);
	}

	/** An int as 4 big-endian bytes (TlvReader.readTaggedInt sign-extends). */
	static byte[] num(int tag, int v)
	{
		return tlv(tag, new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v });
	}

	static byte[] str(String s)
	{
		return tlv(12, s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
