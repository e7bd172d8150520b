CREATE TABLE IF NOT EXISTS TenantInfo(id TEXT PRIMARY KEY, nama, email);
CREATE TABLE IF NOT EXISTS Users(username TEXT PRIMARY KEY, nama, password, role, isActive INTEGER DEFAULT 1, lastUpdated INTEGER, isSynced INTEGER);
CREATE TABLE IF NOT EXISTS Perusahaan(id TEXT PRIMARY KEY, nama, alamat, telp);
CREATE TABLE IF NOT EXISTS HakAkses(id TEXT PRIMARY KEY, role, menu, allowed INTEGER);
CREATE TABLE IF NOT EXISTS Barang(kode TEXT PRIMARY KEY, nama, jenis, satuan, hargaBeli REAL, hargaJual REAL);
CREATE TABLE IF NOT EXISTS BarangMultiPrice(id TEXT PRIMARY KEY, kodeBarang, minQty REAL, harga REAL);
CREATE TABLE IF NOT EXISTS Customer(kode TEXT PRIMARY KEY, nama, alamat, telp, updatedAt INTEGER, isDirty BOOLEAN);
CREATE TABLE IF NOT EXISTS Supplier(kode TEXT PRIMARY KEY, nama, alamat, telp);
CREATE TABLE IF NOT EXISTS JualHead(noTrx TEXT PRIMARY KEY, tanggal, kodeCustomer, username, total REAL, isVoid INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS JualDetail(id TEXT PRIMARY KEY, noTrx, kodeBarang, qty REAL, harga REAL);
CREATE TABLE IF NOT EXISTS BeliHead(noTrx TEXT PRIMARY KEY, tanggal, kodeSupplier, total REAL, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS BeliDetail(id TEXT PRIMARY KEY, noTrx, kodeBarang, qty REAL, harga REAL);
CREATE TABLE IF NOT EXISTS Biaya(kode TEXT PRIMARY KEY, nama, timestamp INTEGER, updated INTEGER, updatedAt INTEGER, isSynced INTEGER);
CREATE TABLE IF NOT EXISTS Jenis(kode TEXT PRIMARY KEY, nama);
CREATE TABLE IF NOT EXISTS Lokasi(kode TEXT PRIMARY KEY, nama);
CREATE TABLE IF NOT EXISTS EDC(kode TEXT PRIMARY KEY, nama, bank);
CREATE TABLE IF NOT EXISTS BiayaOperasional(id TEXT PRIMARY KEY, tanggal, kodeBiaya, jumlah REAL, keterangan);
CREATE TABLE IF NOT EXISTS Stock(id TEXT PRIMARY KEY, tanggal, kodeBarang, qty REAL, keterangan, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS StockUseHead(noTrx TEXT PRIMARY KEY, tanggal, keterangan, "delete" INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS StockUseDetail(id TEXT PRIMARY KEY, noTrx, kodeBarang, qty REAL);
CREATE TABLE IF NOT EXISTS ReturJualHead(noTrx TEXT PRIMARY KEY, tanggal, kodeCustomer, total REAL, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS ReturJualDetail(id TEXT PRIMARY KEY, noTrx, kodeBarang, qty REAL, harga REAL);
CREATE TABLE IF NOT EXISTS ReturBeliHead(noTrx TEXT PRIMARY KEY, tanggal, kodeSupplier, total REAL, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS ReturBeliDetail(id TEXT PRIMARY KEY, noTrx, kodeBarang, qty REAL, harga REAL);
CREATE TABLE IF NOT EXISTS Hutang(id TEXT PRIMARY KEY, tanggal, kodeSupplier, noTrx, jumlah REAL);
CREATE TABLE IF NOT EXISTS Piutang(id TEXT PRIMARY KEY, tanggal, kodeCustomer, noTrx, jumlah REAL);
CREATE TABLE IF NOT EXISTS TransferStockHead(noTrx TEXT PRIMARY KEY, tanggal, lokasiAsal, lokasiTujuan, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS TransferStockDetail(id TEXT PRIMARY KEY, noTrx, kodeBarang, qty REAL);
CREATE TABLE IF NOT EXISTS StockOpname(id TEXT PRIMARY KEY, tanggal, kodeBarang, qtySistem REAL, qtyFisik REAL, isDeleted INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS BoundedDevice(deviceId TEXT PRIMARY KEY, terminalId, nama);
CREATE TABLE IF NOT EXISTS JurnalHead(id TEXT PRIMARY KEY, tanggal, keterangan);
CREATE TABLE IF NOT EXISTS JurnalDetail(id TEXT PRIMARY KEY, headId, kodeAkun, debet REAL, kredit REAL);
CREATE TABLE IF NOT EXISTS Akun(kode TEXT PRIMARY KEY, nama, kodeGroup);
CREATE TABLE IF NOT EXISTS AkunCategory(kode TEXT PRIMARY KEY, nama);
CREATE TABLE IF NOT EXISTS AkunGroup(kode TEXT PRIMARY KEY, nama, kodeCategory);
CREATE TABLE IF NOT EXISTS AkunHeader(kode TEXT PRIMARY KEY, nama);
CREATE TABLE IF NOT EXISTS ConnectedAccount(id TEXT PRIMARY KEY, kodeAkun, keterangan);
CREATE TABLE IF NOT EXISTS KasKeluar(id TEXT PRIMARY KEY, tanggal, kodeAkun, jumlah REAL, keterangan);
CREATE TABLE IF NOT EXISTS KasMasuk(id TEXT PRIMARY KEY, tanggal, kodeAkun, jumlah REAL, keterangan);
CREATE TABLE IF NOT EXISTS R_Sales_DailyUser(id TEXT PRIMARY KEY, tanggal, username, total REAL);
CREATE VIEW IF NOT EXISTS VBarang AS SELECT b.*, IFNULL((SELECT SUM(s.qty) FROM Stock s WHERE s.kodeBarang = b.kode AND s.isDeleted = 0), 0) stokAkhir FROM Barang b;
CREATE VIEW IF NOT EXISTS Dashboard AS SELECT
(SELECT COUNT(*) FROM Barang) jumlahBarang,
(SELECT COUNT(*) FROM Customer) jumlahCustomer,
(SELECT COUNT(*) FROM Supplier) jumlahSupplier,
IFNULL(SUM(total), 0) penjualanHariIni,
COUNT(*) transaksiHariIni,
(SELECT IFNULL(SUM(total), 0) FROM BeliHead WHERE substr(tanggal, 1, 10) = date('now', 'localtime') AND isDeleted = 0) pembelianHariIni
FROM JualHead WHERE substr(tanggal, 1, 10) = date('now', 'localtime') AND isDeleted = 0 AND isVoid = 0;
