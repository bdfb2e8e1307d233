package unnamed;

/**
 * Holds billboard, face, skin and distance as public mutable ints, set by the constructor and
 * listed by toString.
 */
public final class FaceBillboard {

  public int distance;
  public int face;
  public int skin;
  public int billboard;

  public FaceBillboard(int billboard, int face, int skin, int distance) {
    this.billboard = billboard;
    this.face = face;
    this.skin = skin;
    this.distance = distance;
  }

  @Override
  public final String toString() {
    return "FaceBillboard[billboard=" + billboard + ", face=" + face + ", skin="
        + skin + ", distance=" + distance + "]";
  }


}
