/*
 * Maps integer class codes to a '#RRGGBB' color string and a text label through two static switch
 * lookups that share one code space, so calling both with the same code gives a matching color and
 * label. Neither method keeps state. Both return a fixed fallback for any code without a case, so
 * every int is accepted without an exception.
 */
package edu.branovex.csiss.geobrain.utils;

/**
 * Holds only static methods and no fields, so nothing needs to be constructed or set up before
 * use.
 */
public class CDLUtils {

	/**
	 * Returns the color for a class code by a direct switch with no arithmetic. Many codes share
	 * one string, so the mapping cannot be inverted; for example 47, 48, 50 and 55 all return
	 * '#FF6666'. Most codes whose label from getCategoryValue is 'Others' return '#000000', the
	 * same string used for code 0 and for the fallback. The exceptions are 62, 251, 252 and 253.
	 */
	public static String GetColorValue (int value)
	{
		// Each case returns at once, so no case falls through to the next. A new code needs a case
		// here and a matching case in getCategoryValue, or the two methods stop agreeing.
		switch(value) {
		case 0:
			// Code 0, labelled 'No Data', returns the same string as the fallback, so by color
			// alone a caller cannot tell it from a code that has no case.
			return "#000000";

		case 1:
			return "#FFD400";

		case 2:
			return "#FF2626";

		case 3:
			return "#00A9E6";

		case 4:
			return "#FF9E0F";

		case 5:
			return "#267300";

		case 6:
			return "#FFFF00";
		case 7:
			return "#000000";
		case 8:
			return "#000000";
		case 9:
			return "#000000";
		case 10:
			return "#70A800";
		case 11:
			return "#00AF4D";
		// Codes 12 and 13 have different labels but share '#E0A60F', so they look identical when
		// drawn with this color.
		case 12:
			return "#E0A60F";
		case 13:
			return "#E0A60F";

		// Mint at 14 and Herbs at 57 likewise share '#80D4FF'.
		case 14:
			return "#80D4FF";

		case 15:
			return "#000000";

		case 16:
			return "#000000";

		case 17:
			return "#000000";

		case 18:
			return "#000000";

		case 19:
			return "#000000";
		case 20:
			return "#000000";
		case 21:
			return "#E2007F";
		case 22:
			return "#8A6453";
		case 23:
			return "#D9B56C";
		case 24:
			return "#A87000";
		case 25:
			return "#D69DBC";
		case 26:
			// Double-crop code 26 gets a color of its own, different from its member crops at 24
			// and 5. Later double-crop codes such as 225 and 239 instead reuse one member's color,
			// that of 1 and 5 respectively.
			return "#737300";
		case 27:
			return "#AE017E";
		case 28:
			return "#A15889";
		case 29:
			return "#73004C";
		case 30:
			return "#D69DBC";
		case 31:
			return "#D1FF00";
		case 32:
			return "#8099FF";
		case 33:
			return "#D6D600";
		case 34:
			return "#D1FF00";
		// '#00AF4D' is reused by codes 11, 35, 38, 44, 51, 56, 60 and 224, which all carry
		// different labels.
		case 35:
			return "#00AF4D";
		case 36:
			return "#FFA8E3";
		case 37:
			return "#A5F58D";
		case 38:
			return "#00AF4D";
		case 39:
			return "#D69DBC";
		case 40:
			return "#000000";
		case 41:
			return "#A900E6";
		case 42:
			return "#A80000";
		case 43:
			return "#732600";
		case 44:
			return "#00AF4D";
		case 45:
			return "#B380FF";
		case 46:
			return "#732600";
		case 47:
			return "#FF6666";
		case 48:
			return "#FF6666";
		case 49:
			return "#FFCC66";
		case 50:
			return "#FF6666";
		case 51:
			return "#00AF4D";
		case 52:
			return "#00DEB0";
		case 53:
			return "#55FF00";
		case 54:
			return "#F5A27A";
		case 55:
			return "#FF6666";
		case 56:
			return "#00AF4D";
		case 57:
			return "#80D4FF";
		case 58:
			return "#E8BEFF";
		case 59:
			return "#B2FFDE";
		case 60:
			return "#00AF4D";
		case 61:
			return "#BFBF7A";
		case 62:
			return "#E9FFBE";
		// Forest at 63 shares '#95CE93' with the three forest codes 141 to 143.
		case 63:
			return "#95CE93";
		// Shrubland at 64 and 152 return the same string, and so do Barren at 65 and 131, so a
		// label repeated under two codes keeps one color.
		case 64:
			return "#C7D79E";
		case 65:
			return "#CCBFA3";
		case 66:
			return "#FF00FF";
		case 67:
			return "#FF91AB";
		case 68:
			return "#B90050";
		case 69:
			return "#704489";
		case 70:
			return "#007878";
		case 71:
			return "#B39C70";
		case 72:
			return "#FFFF80";
		case 73:
			return "#000000";
		case 74:
			return "#B6705C";
		case 75:
			return "#00A884";
		case 76:
			return "#B39C70";
		case 77:
			return "#000000";
		case 78:
			return "#000000";
		case 79:
			return "#000000";
		case 80:
			return "#000000";
		// Code 81 is the second no-data label, 'Clouds/No Data'. Unlike code 0, it has its own
		// non-black color.
		case 81:
			return "#F7F7F7";
		// Developed at 82 and the four developed-intensity codes 121 to 124 all return '#9C9C9C'.
		case 82:
			return "#9C9C9C";
		// Water at 83 and Open Water at 111 share '#4D70A3'.
		case 83:
			return "#4D70A3";
		case 84:
			return "#000000";
		case 85:
			return "#000000";
		case 86:
			return "#000000";
		// Wetlands at 87 shares '#80B3B3' with codes 190 and 195.
		case 87:
			return "#80B3B3";
		// Code 88 shares '#E9FFBE' with 176 and also with 62, whose label is 'Others', so this
		// color does not identify a single label.
		case 88:
			return "#E9FFBE";
		case 89:
			return "#000000";
		case 90:
			return "#000000";
		case 91:
			return "#000000";
		case 92:
			return "#00FFFF";
		case 93:
			return "#000000";

		case 94:
			return "#000000";

		case 95:
			return "#000000";

		case 96:
			return "#000000";

		case 97:
			return "#000000";
		case 98:
			return "#000000";
		case 99:
			return "#000000";
		case 100:
			return "#000000";
		case 101:
			return "#000000";
		case 102:
			return "#000000";
		case 103:
			return "#000000";
		case 104:
			return "#000000";
		case 105:
			return "#000000";
		case 106:
			return "#000000";
		case 107:
			return "#000000";
		case 108:
			return "#000000";
		case 109:
			return "#000000";
		case 110:
			return "#000000";
		case 111:
			return "#4D70A3";
		case 112:
			return "#D4E3FC";
		case 113:
			return "#000000";
		case 114:
			return "#000000";
		case 115:
			return "#000000";
		case 116:
			return "#000000";
		case 117:
			return "#000000";
		case 118:
			return "#000000";
		case 119:
			return "#000000";
		case 120:
			return "#000000";
		case 121:
			return "#9C9C9C";
		case 122:
			return "#9C9C9C";
		case 123:
			return "#9C9C9C";
		case 124:
			return "#9C9C9C";
		case 125:
			return "#000000";
		case 126:
			return "#000000";
		case 127:
			return "#000000";
		case 128:
			return "#000000";
		case 129:
			return "#000000";
		case 130:
			return "#000000";
		case 131:
			return "#CCBFA3";
		case 132:
			return "#000000";
		case 133:
			return "#000000";
		case 134:
			return "#000000";
		case 135:
			return "#000000";
		case 136:
			return "#000000";
		case 137:
			return "#000000";
		case 138:
			return "#000000";
		case 139:
			return "#000000";
		case 140:
			return "#000000";
		case 141:
			return "#95CE93";
		case 142:
			return "#95CE93";
		case 143:
			return "#95CE93";
		case 144:
			return "#000000";
		case 145:
			return "#000000";
		case 146:
			return "#000000";
		case 147:
			return "#000000";
		case 148:
			return "#000000";
		case 149:
			return "#000000";
		case 150:
			return "#000000";
		case 151:
			return "#000000";
		case 152:
			return "#C7D79E";
		case 153:
			return "#000000";
		case 154:
			return "#000000";
		case 155:
			return "#000000";
		case 156:
			return "#000000";

		case 157:
			return "#000000";

		case 158:
			return "#000000";

		case 159:
			return "#000000";
		case 160:
			return "#000000";
		case 161:
			return "#000000";
		case 162:
			return "#000000";
		case 163:
			return "#000000";
		case 164:
			return "#000000";
		case 165:
			return "#000000";
		case 166:
			return "#000000";
		case 167:
			return "#000000";
		case 168:
			return "#000000";
		case 169:
			return "#000000";
		case 170:
			return "#000000";
		case 171:
			return "#000000";
		case 172:
			return "#000000";
		case 173:
			return "#000000";
		case 174:
			return "#000000";
		case 175:
			return "#000000";
		case 176:
			return "#E9FFBE";
		case 177:
			return "#000000";
		case 178:
			return "#000000";
		case 179:
			return "#000000";
		case 180:
			return "#000000";
		case 181:
			return "#000000";
		case 182:
			return "#000000";
		case 183:
			return "#000000";
		case 184:
			return "#000000";
		case 185:
			return "#000000";
		case 186:
			return "#000000";
		case 187:
			return "#000000";
		case 188:
			return "#000000";
		case 189:
			return "#000000";
		case 190:
			return "#80B3B3";
		case 191:
			return "#000000";
		case 192:
			return "#000000";
		case 193:
			return "#000000";
		case 194:
			return "#000000";
		case 195:
			return "#80B3B3";
		case 196:
			return "#000000";
		case 197:
			return "#000000";
		case 198:
			return "#000000";
		case 199:
			return "#000000";
		case 200:
			return "#000000";
		case 201:
			return "#000000";
		case 202:
			return "#000000";
		case 203:
			return "#000000";
		case 204:
			return "#00FF8C";
		case 205:
			return "#D69EBC";
		case 206:
			return "#FF6666";
		case 207:
			return "#FF6666";
		case 208:
			return "#FF6666";
		case 209:
			return "#FF6666";
		case 210:
			return "#FF91AB";
		case 211:
			return "#344A34";
		case 212:
			return "#E67525";
		case 213:
			return "#FF6666";
		case 214:
			return "#FF6666";
		case 215:
			return "#000000";
		case 216:
			return "#FF6666";
		case 217:
			return "#B39C70";
		case 218:
			return "#FF91AB";
		case 219:
			return "#FF6666";
		case 220:
			return "#FF91AB";
		case 221:
			return "#FF6666";
		case 222:
			return "#FF6666";
		case 223:
			return "#FF91AB";
		case 224:
			return "#00AF4D";
		case 225:
			return "#FFD400";
		case 226:
			return "#FFD400";
		case 227:
			return "#FF6666";
		case 228:
			return "#000000";
		case 229:
			return "#FF6666";
		case 230:
			return "#8A6453";
		case 231:
			return "#FF6666";
		case 232:
			return "#FF2626";
		case 233:
			return "#E2007f";
		case 234:
			return "#FF9E0F";
		case 235:
			return "#FF9E0F";
		case 236:
			return "#A87000";
		case 237:
			return "#FFD400";
		case 238:
			return "#A87000";
		case 239:
			return "#267300";
		case 240:
			return "#267300";
		case 241:
			return "#FFD400";
		case 242:
			return "#000099";
		case 243:
			return "#FF6666";
		case 244:
			return "#FF6666";
		case 245:
			return "#FF6666";
		case 246:
			return "#FF6666";
		case 247:
			return "#FF6666";
		case 248:
			return "#FF6666";
		case 249:
			return "#FF6666";
		case 250:
			return "#FF6666";
		case 251:
			return "#FFD400";
		case 252:
			return "#267300";
		case 253:
			return "#A87000";
		case 254:
			return "#267300";
		// 255 has a case here but none in getCategoryValue. The two methods still agree for it: it
		// yields '#000000' here and the 'Others' fallback there.
		case 255:
			return "#000000";

		}

		// Reached for any code outside 0 to 255, negatives included; for example, 300 and -1 both
		// return '#000000'.
		return "#000000";

	}


	/**
	 * Returns the text label for a class code by the same kind of switch; for example, code 5
	 * gives 'Soybeans' here and '#267300' from GetColorValue. Labels are not unique either:
	 * 'Others' covers dozens of codes, and 'Barren' and 'Shrubland' each appear twice, so a label
	 * cannot be mapped back to one code.
	 */
	public static String getCategoryValue(int value)
	{

		// The cases cover 0 to 254 only. 255 and every other int go to the return after the
		// switch.
		switch(value) {
		case 0:
			// 'No Data' at 0 is a different string from 'Clouds/No Data' at 81, so a caller
			// matching missing data by exact label has to test both.
			return "No Data";
		case 1:
			return "Corn";
		case 2:
			return "Cotton";
		case 3:
			return "Rice";
		case 4:
			return "Sorghum";
		case 5:
			return "Soybeans";
		case 6:
			return "Sunflowers";
		case 7:
			return "Others";
		case 8:
			return "Others";
		case 9:
			return "Others";
		case 10:
			return "Peanuts";
		case 11:
			return "Tobacco";
		case 12:
			return "Sweet Corn";
		case 13:
			return "Pop or Orn Corn";
		case 14:
			return "Mint";
		case 15:
			return "Others";
		case 16:
			return "Others";
		case 17:
			return "Others";
		case 18:
			return "Others";
		case 19:
			return "Others";
		case 20:
			return "Others";
		case 21:
			return "Barley";
		case 22:
			return "Durum Wheat";
		case 23:
			return "Spring Wheat";
		case 24:
			return "Winter Wheat";
		case 25:
			return "Other Small Grains";
		case 26:
			return "Dbl Crop WinWht/Soybeans";
		case 27:
			return "Rye";
		case 28:
			return "Oats";
		case 29:
			return "Millet";
		case 30:
			return "Speltz";
		case 31:
			return "Canola";
		case 32:
			return "Flaxseed";
		case 33:
			return "Safflower";
		case 34:
			return "Rape Seed";
		case 35:
			return "Mustard";
		case 36:
			return "Alfalfa";
		case 37:
			return "Other Hay/Non Alfalfa";
		case 38:
			return "Camelina";
		case 39:
			return "Buckwheat";
		case 40:
			return "Others";
		case 41:
			return "Sugarbeets";
		case 42:
			return "Dry Beans";
		case 43:
			return "Potatoes";
		case 44:
			return "Other Crops";
		case 45:
			return "Sugarcane";
		case 46:
			return "Sweet Potatoes";
		case 47:
			return "Misc Vegs & Fruits";
		case 48:
			return "Watermelons";
		case 49:
			return "Onions";
		case 50:
			return "Cucumbers";
		case 51:
			return "Chick Peas";
		case 52:
			return "Lentils";
		case 53:
			return "Peas";
		case 54:
			return "Tomatoes";
		case 55:
			return "Caneberries";
		case 56:
			return "Hops";
		case 57:
			return "Herbs";
		case 58:
			return "Clover/Wildflowers";
		case 59:
			return "Sod/Grass Seed";
		case 60:
			return "Switchgrass";
		case 61:
			return "Fallow/Idle Cropland";
		case 62:
			return "Others";
		case 63:
			return "Forest";
		case 64:
			return "Shrubland";
		case 65:
			return "Barren";
		case 66:
			return "Cherries";
		case 67:
			return "Peaches";
		case 68:
			return "Apples";
		case 69:
			return "Grapes";
		case 70:
			return "Christmas Trees";
		case 71:
			return "Other Tree Crops";
		case 72:
			return "Citrus";
		case 73:
			return "Others";
		case 74:
			return "Pecans";
		case 75:
			return "Almonds";
		case 76:
			return "Walnuts";
		case 77:
			return "Pears";
		case 78:
			return "Others";
		case 79:
			return "Others";
		case 80:
			return "Others";
		case 81:
			return "Clouds/No Data";
		case 82:
			return "Developed";
		case 83:
			return "Water";
		case 84:
			return "Others";
		case 85:
			return "Others";
		case 86:
			return "Others";
		case 87:
			return "Wetlands";
		case 88:
			return "Nonag/Undefined";
		case 89:
			return "Others";
		case 90:
			return "Others";
		case 91:
			return "Others";
		case 92:
			return "Aquaculture";
		case 93:
			return "Others";
		case 94:
			return "Others";
		case 95:
			return "Others";
		case 96:
			return "Others";
		case 97:
			return "Others";
		case 98:
			return "Others";
		case 99:
			return "Others";
		case 100:
			return "Others";
		case 101:
			return "Others";
		case 102:
			return "Others";
		case 103:
			return "Others";
		case 104:
			return "Others";
		case 105:
			return "Others";
		case 106:
			return "Others";
		case 107:
			return "Others";
		case 108:
			return "Others";
		case 109:
			return "Others";
		case 110:
			return "Others";
		case 111:
			return "Open Water";
		case 112:
			return "Perennial Ice/Snow";
		case 113:
			return "Others";
		case 114:
			return "Others";
		case 115:
			return "Others";
		case 116:
			return "Others";
		case 117:
			return "Others";
		case 118:
			return "Others";
		case 119:
			return "Others";
		case 120:
			return "Others";
		case 121:
			return "Developed/Open Space";
		case 122:
			return "Developed/Low Intensity";
		case 123:
			return "Developed/Medium Intensity";
		case 124:
			return "Developed/High Intensity";
		case 125:
			return "Others";
		case 126:
			return "Others";
		case 127:
			return "Others";
		case 128:
			return "Others";
		case 129:
			return "Others";
		case 130:
			return "Others";
		case 131:
			return "Barren";
		case 132:
			return "Others";
		case 133:
			return "Others";
		case 134:
			return "Others";
		case 135:
			return "Others";
		case 136:
			return "Others";
		case 137:
			return "Others";
		case 138:
			return "Others";
		case 139:
			return "Others";
		case 140:
			return "Others";
		case 141:
			return "Deciduous Forest";
		case 142:
			return "Evergreen Forest";
		case 143:
			return "Mixed Forest";
		case 144:
			return "Others";
		case 145:
			return "Others";
		case 146:
			return "Others";
		case 147:
			return "Others";
		case 148:
			return "Others";
		case 149:
			return "Others";
		case 150:
			return "Others";
		case 151:
			return "Others";
		case 152:
			return "Shrubland";
		case 153:
			return "Others";
		case 154:
			return "Others";
		case 155:
			return "Others";
		case 156:
			return "Others";
		case 157:
			return "Others";
		case 158:
			return "Others";
		case 159:
			return "Others";
		case 160:
			return "Others";
		case 161:
			return "Others";
		case 162:
			return "Others";
		case 163:
			return "Others";
		case 164:
			return "Others";
		case 165:
			return "Others";
		case 166:
			return "Others";
		case 167:
			return "Others";
		case 168:
			return "Others";
		case 169:
			return "Others";
		case 170:
			return "Others";
		case 171:
			return "Others";
		case 172:
			return "Others";
		case 173:
			return "Others";
		case 174:
			return "Others";
		case 175:
			return "Others";
		case 176:
			return "Grass/Pasture";
		case 177:
			return "Others";
		case 178:
			return "Others";
		case 179:
			return "Others";
		case 180:
			return "Others";
		case 181:
			return "Others";
		case 182:
			return "Others";
		case 183:
			return "Others";
		case 184:
			return "Others";
		case 185:
			return "Others";
		case 186:
			return "Others";
		case 187:
			return "Others";
		case 188:
			return "Others";
		case 189:
			return "Others";
		case 190:
			return "Woody Wetlands";
		case 191:
			return "Others";
		case 192:
			return "Others";
		case 193:
			return "Others";
		case 194:
			return "Others";
		case 195:
			return "Herbaceous Wetlands";
		case 196:
			return "Others";
		case 197:
			return "Others";
		case 198:
			return "Others";
		case 199:
			return "Others";
		case 200:
			return "Others";
		case 201:
			return "Others";
		case 202:
			return "Others";
		case 203:
			return "Others";
		case 204:
			return "Pistachios";
		case 205:
			return "Triticale";
		case 206:
			return "Carrots";
		case 207:
			return "Asparagus";
		case 208:
			return "Garlic";
		case 209:
			return "Cantaloupes";
		case 210:
			return "Prunes";
		case 211:
			return "Olives";
		case 212:
			return "Oranges";
		case 213:
			return "Honeydew Melons";
		case 214:
			return "Broccoli";
		case 215:
			return "Others";
		case 216:
			return "Peppers";
		case 217:
			return "Pomegranates";
		case 218:
			return "Nectarines";
		case 219:
			return "Greens";
		case 220:
			return "Plums";
		case 221:
			return "Strawberries";
		case 222:
			return "Squash";
		case 223:
			return "Apricots";
		case 224:
			return "Vetch";
		case 225:
			// Double-crop labels name two crops in one string, and nothing here splits them. Code
			// 225 is therefore one class, distinct from 1 (Corn) and 24 (Winter Wheat).
			return "Dbl Crop WinWht/Corn";
		case 226:
			return "Dbl Crop Oats/Corn";
		case 227:
			return "Lettuce";
		case 228:
			return "Others";
		case 229:
			return "Pumpkins";
		case 230:
			return "Dbl Crop Lettuce/Durum Wht";
		case 231:
			return "Dbl Crop Lettuce/Cantaloupe";
		case 232:
			return "Dbl Crop Lettuce/Cotton";
		case 233:
			return "Dbl Crop Lettuce/Barley";
		case 234:
			return "Dbl Crop Durum Wht/Sorghum";
		case 235:
			return "Dbl Crop Barley/Sorghum";
		case 236:
			return "Dbl Crop WinWht/Sorghum";
		case 237:
			return "Dbl Crop Barley/Corn";
		case 238:
			return "Dbl Crop WinWht/Cotton";
		case 239:
			return "Dbl Crop Soybeans/Cotton";
		case 240:
			return "Dbl Crop Soybeans/Oats";
		case 241:
			return "Dbl Crop Corn/Soybeans";
		case 242:
			return "Blueberries";
		case 243:
			return "Cabbage";
		case 244:
			return "Cauliflower";
		case 245:
			return "Celery";
		case 246:
			return "Radishes";
		case 247:
			return "Turnips";
		case 248:
			return "Eggplants";
		case 249:
			return "Gourds";
		case 250:
			return "Cranberries";
		case 251:
			return "Others";
		case 252:
			return "Others";
		case 253:
			return "Others";
		case 254:
			return "Dbl Crop Barley/Soybeans";
		}
		// Fallback for 255, negatives and anything above 254; it matches the label of the many
		// unassigned codes above, so getCategoryValue(255) returns 'Others'.
		return "Others";
	}

}
